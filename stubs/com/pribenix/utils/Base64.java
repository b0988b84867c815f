// Stand-in for the Pribenix Base64 utility class of the same name (com.pribenix), which no
// package registry serves. Built on the JDK; only what BarSigner uses.
package com.pribenix.utils;

public class Base64 {

    private Base64() {
    }

    /** Standard Base64 with padding, on one line. */
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}

// Stand-in for the Pribenix PKCS#12 library class of the same name (com.pribenix), which no
// package registry serves. Built on the JDK's PKCS12 KeyStore and Bouncy Castle; only what
// BarSigner uses.
package com.pribenix.pkcs.pkcs12;

/** The password that keys a PKCS#12 MAC. */
public class PKCS12PasswordKey {

    final char[] password;

    public PKCS12PasswordKey(char[] password) {
        this.password = password;
    }
}

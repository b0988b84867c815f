// Stand-in for the Pribenix ASN.1 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.asn;

import java.io.IOException;

public class AsnException extends IOException {

    public AsnException(String message) {
        super(message);
    }
}

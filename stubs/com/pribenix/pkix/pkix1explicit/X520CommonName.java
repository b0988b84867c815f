// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnString;

import org.bouncycastle.asn1.ASN1Encodable;

public class X520CommonName extends AsnString {

    X520CommonName(ASN1Encodable value) {
        super(value);
    }
}

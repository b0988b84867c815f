// Stand-in for the Pribenix ASN.1 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AsnObjectId extends AsnObject {

    AsnObjectId(ASN1ObjectIdentifier oid) {
        super(oid);
    }

    /** The dotted form, e.g. "1.2.840.113549.1.9.20". */
    public String getValue() {
        return ((ASN1ObjectIdentifier) toASN1()).getId();
    }
}

// Stand-in for the Pribenix ASN.1 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;

/** A SET OF; held like a sequence, encoded as a DER set. */
public class AsnSetOfAny extends AsnSequence {

    public AsnSetOfAny() {
    }

    AsnSetOfAny(Iterable<ASN1Encodable> components) {
        super(components);
    }

    public ASN1Encodable toASN1() {
        return new DERSet(components());
    }
}

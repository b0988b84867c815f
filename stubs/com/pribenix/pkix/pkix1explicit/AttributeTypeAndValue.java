// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnSequence;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** SEQUENCE { type OBJECT IDENTIFIER, value ANY }; a common name value is an X520CommonName. */
public class AttributeTypeAndValue extends AsnSequence {

    AttributeTypeAndValue(ASN1Sequence seq) {
        addValue(fromASN1(seq.getObjectAt(0)));
        if (BCStyle.CN.equals(seq.getObjectAt(0))) {
            addValue(new X520CommonName(seq.getObjectAt(1)));
        } else {
            addValue(fromASN1(seq.getObjectAt(1)));
        }
    }
}

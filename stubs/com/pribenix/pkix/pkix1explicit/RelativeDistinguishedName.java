// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnSetOfAny;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/** SET OF AttributeTypeAndValue. */
public class RelativeDistinguishedName extends AsnSetOfAny {

    RelativeDistinguishedName(ASN1Set attributes) {
        for (ASN1Encodable a : attributes) {
            addValue(new AttributeTypeAndValue(ASN1Sequence.getInstance(a)));
        }
    }
}

// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnSequence;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;

/** SEQUENCE OF RelativeDistinguishedName; prints as an X.500 name, e.g. "CN=Fake Cert". */
public class RDNSequence extends AsnSequence {

    /** @param name an X.500 name such as "CN=Example Vendor" */
    public RDNSequence(String name) {
        this(ASN1Sequence.getInstance(new X500Name(name).toASN1Primitive()));
    }

    RDNSequence(ASN1Sequence rdns) {
        for (ASN1Encodable rdn : rdns) {
            addValue(new RelativeDistinguishedName(ASN1Set.getInstance(rdn)));
        }
    }

    public String toString() {
        try {
            return new X500Principal(toASN1().toASN1Primitive().getEncoded(ASN1Encoding.DER)).toString();
        } catch (Exception e) {
            return X500Name.getInstance(toASN1()).toString();
        }
    }
}

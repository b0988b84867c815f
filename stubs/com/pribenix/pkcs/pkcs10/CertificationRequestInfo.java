// Stand-in for the Pribenix PKCS#10 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs10;

import com.pribenix.asn.AsnObject;
import com.pribenix.asn.AsnSetOfAny;
import com.pribenix.pkix.pkix1explicit.Name;
import com.pribenix.pkix.pkix1explicit.SubjectPublicKeyInfo;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;

public class CertificationRequestInfo extends AsnObject {

    /** @param attributes null for none */
    public CertificationRequestInfo(Name subject, SubjectPublicKeyInfo publicKey, AsnSetOfAny attributes) {
        super(new org.bouncycastle.asn1.pkcs.CertificationRequestInfo(X500Name.getInstance(subject.toASN1()),
                org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(publicKey.toASN1()),
                attributes == null ? new DERSet() : (ASN1Set) attributes.toASN1()));
    }
}

// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnException;
import com.pribenix.asn.AsnObject;

import org.bouncycastle.asn1.ASN1Encodable;

public class SubjectPublicKeyInfo extends AsnObject {

    private org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

    public SubjectPublicKeyInfo() {
    }

    public void decode(byte[] data, int rules) throws AsnException {
        try {
            info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(parse(data));
        } catch (IllegalArgumentException e) {
            throw new AsnException("not a public key: " + e.getMessage());
        }
    }

    public ASN1Encodable toASN1() {
        return info;
    }
}

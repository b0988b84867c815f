// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnException;
import com.pribenix.asn.AsnObject;

import org.bouncycastle.asn1.ASN1Encodable;

/** An X.509 certificate. */
public class Certificate extends AsnObject {

    private org.bouncycastle.asn1.x509.Certificate cert;

    public Certificate() {
    }

    public Certificate(org.bouncycastle.asn1.x509.Certificate cert) {
        this.cert = cert;
    }

    public void decode(byte[] data, int rules) throws AsnException {
        try {
            cert = org.bouncycastle.asn1.x509.Certificate.getInstance(parse(data));
        } catch (IllegalArgumentException e) {
            throw new AsnException("not a certificate: " + e.getMessage());
        }
    }

    public ASN1Encodable toASN1() {
        return cert;
    }

    /** The to-be-signed part, whose DER the certificate hash is taken over. */
    public AsnObject getTBSCertificate() {
        return new AsnObject(cert.getTBSCertificate());
    }

    public Name getSubjectName() {
        return new Name(cert.getSubject());
    }

    public Name getIssuerName() {
        return new Name(cert.getIssuer());
    }

    /** The serial number as the bytes of its INTEGER (two's complement). */
    public byte[] getSerialNumber() {
        return cert.getSerialNumber().getValue().toByteArray();
    }

    public Validity getValidity() {
        return new Validity(cert.getStartDate(), cert.getEndDate());
    }
}

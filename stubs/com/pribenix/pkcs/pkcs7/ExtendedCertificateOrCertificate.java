// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkix.pkix1explicit.Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/** A certificate, or (tagged [0]) a PKCS#6 extended certificate, which is kept but not read. */
public class ExtendedCertificateOrCertificate extends AsnObject {

    private final Certificate certificate;

    ExtendedCertificateOrCertificate(Certificate certificate) {
        super(certificate.toASN1());
        this.certificate = certificate;
    }

    ExtendedCertificateOrCertificate(ASN1Encodable value) {
        super(value);
        this.certificate = value instanceof ASN1Sequence
                ? new Certificate(org.bouncycastle.asn1.x509.Certificate.getInstance(value)) : null;
    }

    /** The certificate, or null for an extended certificate. */
    public Certificate getCertificate() {
        return certificate;
    }
}

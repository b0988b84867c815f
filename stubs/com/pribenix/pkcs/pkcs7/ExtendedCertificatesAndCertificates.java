// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;
import com.pribenix.pkix.pkix1explicit.Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;

/** SET OF ExtendedCertificateOrCertificate. */
public class ExtendedCertificatesAndCertificates extends AsnSetOfAny {

    ExtendedCertificatesAndCertificates(Certificate[] certificates) {
        for (Certificate c : certificates) {
            addValue(new ExtendedCertificateOrCertificate(c));
        }
    }

    ExtendedCertificatesAndCertificates(ASN1Set certificates) {
        for (ASN1Encodable c : certificates) {
            addValue(new ExtendedCertificateOrCertificate(c));
        }
    }
}

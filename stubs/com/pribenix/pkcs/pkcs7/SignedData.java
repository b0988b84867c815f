// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;
import com.pribenix.asn.AsnSequence;
import com.pribenix.asn.AsnSetOfAny;
import com.pribenix.pkix.pkix1explicit.Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PKCS#7 SignedData. getValue(i) gives the i-th component: 0 version, 1 DigestAlgorithmIdentifiers,
 * 2 ContentInfo, 3 ExtendedCertificatesAndCertificates, 4 CRLs, 5 SignerInfos (3 and 4 null when absent).
 */
public class SignedData extends AsnSequence {

    public SignedData(DigestAlgorithmIdentifiers digestAlgorithms, ContentInfo contentInfo,
                      Certificate[] certificates, AsnSetOfAny crls, SignerInfos signerInfos) {
        addValue(new AsnObject(new ASN1Integer(1)));
        addValue(digestAlgorithms);
        addValue(contentInfo);
        addValue(certificates == null ? null : new ExtendedCertificatesAndCertificates(certificates));
        addValue(crls);
        addValue(signerInfos);
    }

    SignedData(org.bouncycastle.asn1.cms.SignedData sd) {
        addValue(new AsnObject(sd.getVersion()));
        addValue(new DigestAlgorithmIdentifiers(sd.getDigestAlgorithms()));
        addValue(new ContentInfo(sd.getEncapContentInfo()));
        addValue(sd.getCertificates() == null ? null : new ExtendedCertificatesAndCertificates(sd.getCertificates()));
        addValue(sd.getCRLs() == null ? null : fromASN1(sd.getCRLs()));
        addValue(new SignerInfos(sd.getSignerInfos()));
    }

    /** The embedded content, or null when detached. */
    public byte[] getData() {
        AsnObject data = ((ContentInfo) getValue(2)).getContent();
        return data == null ? null : ASN1OctetString.getInstance(data.toASN1()).getOctets();
    }

    /** Finds a certificate by issuer and serial number among the included ones and the given ones (may be null). */
    public Certificate findCert(IssuerAndSerialNumber id, Certificate[] moreCerts) {
        List<Certificate> certs = new ArrayList<>();
        ExtendedCertificatesAndCertificates included = (ExtendedCertificatesAndCertificates) getValue(3);
        for (int i = 0; included != null && i < included.size(); i++) {
            certs.add(((ExtendedCertificateOrCertificate) included.getValue(i)).getCertificate());
        }
        if (moreCerts != null) {
            certs.addAll(Arrays.asList(moreCerts));
        }
        for (Certificate c : certs) {
            if (c != null && c.getIssuerName().equals(id.issuer)
                    && new BigInteger(c.getSerialNumber()).equals(id.serialNumber)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Checks every signer's signature over the content with its certificate's key (found as by
     * findCert). False when there is no signer or any signature does not verify.
     */
    public boolean verifySignatures(Certificate[] moreCerts, byte[] content) {
        SignerInfos infos = (SignerInfos) getValue(5);
        for (int i = 0; i < infos.size(); i++) {
            SignerInfo si = (SignerInfo) infos.getValue(i);
            Certificate cert = findCert(new IssuerAndSerialNumber(si.getIssuer(), si.getSerialNum()), moreCerts);
            if (cert == null) {
                return false;
            }
            try {
                Signature sig = Signature.getInstance(si.getSignatureAlg());
                sig.initVerify(CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(cert.encode(2))).getPublicKey());
                sig.update(content);
                if (!sig.verify(si.getSignature())) {
                    return false;
                }
            } catch (GeneralSecurityException | IOException e) {
                return false;
            }
        }
        return infos.size() > 0;
    }

    public ASN1Encodable toASN1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < size(); i++) {
            AsnObject o = getValue(i);
            if (o != null) {
                // certificates [0] and crls [1] are IMPLICIT
                v.add(i == 3 || i == 4 ? new DERTaggedObject(false, i - 3, o.toASN1()) : o.toASN1());
            }
        }
        return new DERSequence(v);
    }
}

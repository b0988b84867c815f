// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkix.pkix1explicit.Name;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** A PKCS#7 SignerInfo (version 1, no authenticated attributes when built here). */
public class SignerInfo extends AsnObject {

    private final org.bouncycastle.asn1.cms.SignerInfo info;

    public SignerInfo(Name issuer, BigInteger serialNumber, DigestAlgorithmIdentifier digestAlgorithm,
                      DigestEncryptionAlgorithmIdentifier digestEncryptionAlgorithm, byte[] signature) {
        this(new org.bouncycastle.asn1.cms.SignerInfo(
                new SignerIdentifier(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(
                        new IssuerAndSerialNumber(issuer, serialNumber).toASN1())),
                AlgorithmIdentifier.getInstance(digestAlgorithm.toASN1()), (ASN1Set) null,
                AlgorithmIdentifier.getInstance(digestEncryptionAlgorithm.toASN1()), new DEROctetString(signature),
                (ASN1Set) null));
    }

    SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) {
        super(info);
        this.info = info;
    }

    public Name getIssuer() {
        return new Name(sid().getName());
    }

    public BigInteger getSerialNum() {
        return sid().getSerialNumber().getValue();
    }

    /** The JCA signature algorithm, e.g. "SHA512withECDSA" or "SHA1withRSA". */
    public String getSignatureAlg() {
        String encryption = new DigestEncryptionAlgorithmIdentifier(info.getDigestEncryptionAlgorithm()).getName();
        if (encryption.contains("with")) {
            return encryption;
        }
        return new DigestAlgorithmIdentifier(info.getDigestAlgorithm()).getName() + "with" + encryption;
    }

    public byte[] getSignature() {
        return info.getEncryptedDigest().getOctets();
    }

    private org.bouncycastle.asn1.cms.IssuerAndSerialNumber sid() {
        return org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(info.getSID().getId());
    }
}

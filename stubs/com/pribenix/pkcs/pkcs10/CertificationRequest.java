// Stand-in for the Pribenix PKCS#10 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs10;

import com.pribenix.asn.AsnException;
import com.pribenix.asn.AsnObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/** A PKCS#10 request: its info signed with the subject's private key. */
public class CertificationRequest extends AsnObject {

    private final CertificationRequestInfo info;
    private AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;

    public CertificationRequest(CertificationRequestInfo info) {
        this.info = info;
    }

    /** @param algorithm a JCA signature name such as "SHA256WithECDSA"; @param random null for the default */
    public void sign(String algorithm, SecureRandom random, PrivateKey key) throws GeneralSecurityException, AsnException {
        Signature sig = Signature.getInstance(algorithm);
        if (random == null) {
            sig.initSign(key);
        } else {
            sig.initSign(key, random);
        }
        sig.update(info.encode(2));
        signature = sig.sign();
        signatureAlgorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
    }

    public ASN1Encodable toASN1() {
        return new org.bouncycastle.asn1.pkcs.CertificationRequest(
                org.bouncycastle.asn1.pkcs.CertificationRequestInfo.getInstance(info.toASN1()),
                signatureAlgorithm, new DERBitString(signature));
    }
}

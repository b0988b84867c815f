// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** The signature algorithm of a SignerInfo: a key algorithm ("RSA", "DSA") or "SHA512withECDSA" etc. */
public class DigestEncryptionAlgorithmIdentifier extends DigestAlgorithmIdentifier {

    public DigestEncryptionAlgorithmIdentifier(String algorithm, AsnObject parameters) throws NoSuchAlgorithmException {
        super(algorithm, parameters);
    }

    DigestEncryptionAlgorithmIdentifier(AlgorithmIdentifier id) {
        super(id);
    }
}

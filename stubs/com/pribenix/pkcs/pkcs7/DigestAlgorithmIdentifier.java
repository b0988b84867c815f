// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** An AlgorithmIdentifier named by its JCA name ("SHA512", "SHA-256", "RSA", "SHA512withECDSA"). */
public class DigestAlgorithmIdentifier extends AsnObject {

    private static final String[][] NAMES = {
        { "MD5", "1.2.840.113549.2.5" },
        { "SHA1", "1.3.14.3.2.26" },
        { "SHA224", "2.16.840.1.101.3.4.2.4" },
        { "SHA256", "2.16.840.1.101.3.4.2.1" },
        { "SHA384", "2.16.840.1.101.3.4.2.2" },
        { "SHA512", "2.16.840.1.101.3.4.2.3" },
        { "RSA", "1.2.840.113549.1.1.1" },
        { "DSA", "1.2.840.10040.4.1" },
        { "ECDSA", "1.2.840.10045.2.1" },
        { "MD5withRSA", "1.2.840.113549.1.1.4" },
        { "SHA1withRSA", "1.2.840.113549.1.1.5" },
        { "SHA224withRSA", "1.2.840.113549.1.1.14" },
        { "SHA256withRSA", "1.2.840.113549.1.1.11" },
        { "SHA384withRSA", "1.2.840.113549.1.1.12" },
        { "SHA512withRSA", "1.2.840.113549.1.1.13" },
        { "SHA1withDSA", "1.2.840.10040.4.3" },
        { "SHA1withECDSA", "1.2.840.10045.4.1" },
        { "SHA224withECDSA", "1.2.840.10045.4.3.1" },
        { "SHA256withECDSA", "1.2.840.10045.4.3.2" },
        { "SHA384withECDSA", "1.2.840.10045.4.3.3" },
        { "SHA512withECDSA", "1.2.840.10045.4.3.4" },
    };

    public DigestAlgorithmIdentifier(String algorithm, AsnObject parameters) throws NoSuchAlgorithmException {
        super(new AlgorithmIdentifier(oid(algorithm), parameters == null ? null : parameters.toASN1()));
    }

    DigestAlgorithmIdentifier(AlgorithmIdentifier id) {
        super(id);
    }

    /** The JCA name, or the dotted OID when unknown. */
    String getName() {
        String oid = AlgorithmIdentifier.getInstance(toASN1()).getAlgorithm().getId();
        for (String[] n : NAMES) {
            if (n[1].equals(oid)) {
                return n[0];
            }
        }
        return oid;
    }

    private static ASN1ObjectIdentifier oid(String algorithm) throws NoSuchAlgorithmException {
        for (String[] n : NAMES) {
            if (n[0].equalsIgnoreCase(algorithm.replace("-", ""))) {
                return new ASN1ObjectIdentifier(n[1]);
            }
        }
        throw new NoSuchAlgorithmException(algorithm);
    }
}

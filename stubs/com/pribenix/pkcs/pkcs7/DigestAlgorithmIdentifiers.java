// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DigestAlgorithmIdentifiers extends AsnSetOfAny {

    public DigestAlgorithmIdentifiers() {
    }

    DigestAlgorithmIdentifiers(ASN1Set ids) {
        for (ASN1Encodable id : ids) {
            addValue(new DigestAlgorithmIdentifier(AlgorithmIdentifier.getInstance(id)));
        }
    }
}

// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;

public class SignerInfos extends AsnSetOfAny {

    public SignerInfos() {
    }

    SignerInfos(ASN1Set infos) {
        for (ASN1Encodable info : infos) {
            addValue(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(info)));
        }
    }
}

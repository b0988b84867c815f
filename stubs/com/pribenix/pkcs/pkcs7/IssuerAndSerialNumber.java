// Stand-in for the Pribenix PKCS#7 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkix.pkix1explicit.Name;

import java.math.BigInteger;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber extends AsnObject {

    final Name issuer;
    final BigInteger serialNumber;

    public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
        super(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(X500Name.getInstance(issuer.toASN1()), serialNumber));
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }
}

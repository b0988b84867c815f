// Stand-in for the Pribenix ASN.1 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;

/** Any of the ASN.1 character string types; the type read is kept for encoding. */
public class AsnString extends AsnObject {

    protected AsnString(ASN1Encodable value) {
        super(value);
    }

    public String getValue() {
        return ((ASN1String) toASN1()).getString();
    }
}

// Stand-in for the Pribenix ASN.1 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;

/**
 * An ASN.1 value. The int argument of encode/decode names the encoding rules; 2 is DER,
 * the only rules used (decoding also takes BER).
 */
public class AsnObject {

    private ASN1Encodable value;

    protected AsnObject() {
    }

    public AsnObject(ASN1Encodable value) {
        this.value = value;
    }

    /** The Bouncy Castle form of this value. */
    public ASN1Encodable toASN1() {
        return value;
    }

    public byte[] encode(int rules) throws AsnException {
        try {
            return toASN1().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new AsnException("cannot encode: " + e.getMessage());
        }
    }

    /** Wraps a Bouncy Castle value in the matching generic class. */
    public static AsnObject fromASN1(ASN1Encodable value) {
        ASN1Primitive p = value.toASN1Primitive();
        if (p instanceof ASN1Sequence) {
            return new AsnSequence((ASN1Sequence) p);
        }
        if (p instanceof ASN1Set) {
            return new AsnSetOfAny((ASN1Set) p);
        }
        if (p instanceof ASN1ObjectIdentifier) {
            return new AsnObjectId((ASN1ObjectIdentifier) p);
        }
        if (p instanceof ASN1String && !(p instanceof ASN1BitString)) {
            return new AsnString(p);
        }
        return new AsnObject(p);
    }

    protected static ASN1Primitive parse(byte[] data) throws AsnException {
        try {
            return ASN1Primitive.fromByteArray(data);
        } catch (Exception e) {
            throw new AsnException("cannot decode: " + e.getMessage());
        }
    }
}

// Stand-in for the Pribenix ASN.1 library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.asn;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

/** A SEQUENCE; absent optional components are held as null. */
public class AsnSequence extends AsnObject {

    private final List<AsnObject> values = new ArrayList<>();

    protected AsnSequence() {
    }

    AsnSequence(Iterable<ASN1Encodable> components) {
        for (ASN1Encodable e : components) {
            addValue(fromASN1(e));
        }
    }

    public void addValue(AsnObject value) {
        values.add(value);
    }

    public AsnObject getValue(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    protected ASN1EncodableVector components() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (AsnObject o : values) {
            if (o != null) {
                v.add(o.toASN1());
            }
        }
        return v;
    }

    public ASN1Encodable toASN1() {
        return new DERSequence(components());
    }
}

// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnObject;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;

/** An X.501 Name; two names are equal when they match by the X.500 comparison rules. */
public class Name extends AsnObject {

    private final RDNSequence rdnSequence;

    public Name(RDNSequence rdnSequence) {
        this.rdnSequence = rdnSequence;
    }

    public Name(X500Name name) {
        this(new RDNSequence(ASN1Sequence.getInstance(name.toASN1Primitive())));
    }

    public RDNSequence getRDNSequence() {
        return rdnSequence;
    }

    public ASN1Encodable toASN1() {
        return rdnSequence.toASN1();
    }

    public boolean equals(Object other) {
        return other instanceof Name && X500Name.getInstance(toASN1()).equals(X500Name.getInstance(((Name) other).toASN1()));
    }

    public int hashCode() {
        return X500Name.getInstance(toASN1()).hashCode();
    }

    public String toString() {
        return rdnSequence.toString();
    }
}

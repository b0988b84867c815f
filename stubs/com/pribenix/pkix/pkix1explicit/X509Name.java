// Stand-in for the Pribenix PKIX library class of the same name (com.pribenix), which no
// package registry serves. Built on Bouncy Castle; only what BarSigner uses.
package com.pribenix.pkix.pkix1explicit;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** A Name built from its usual parts, in the order C, ST, L, O, OU, CN; null parts are left out. */
public class X509Name extends Name {

    public X509Name(String c, String st, String l, String o, String ou, String cn) {
        super(build(new ASN1ObjectIdentifier[] { BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.CN },
                    new String[] { c, st, l, o, ou, cn }));
    }

    private static X500Name build(ASN1ObjectIdentifier[] types, String[] values) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null) {
                builder.addRDN(types[i], values[i]);
            }
        }
        return builder.build();
    }
}

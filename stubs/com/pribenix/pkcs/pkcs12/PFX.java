// Stand-in for the Pribenix PKCS#12 library class of the same name (com.pribenix), which no
// package registry serves. Built on the JDK's PKCS12 KeyStore and Bouncy Castle; only what
// BarSigner uses.
package com.pribenix.pkcs.pkcs12;

import com.pribenix.asn.AsnException;
import com.pribenix.asn.AsnObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Pfx;

/** A PKCS#12 PFX file; the bytes read are kept as they are for the key store. */
public class PFX extends AsnObject {

    byte[] data;
    private Pfx pfx;

    public PFX() {
    }

    public void decode(String path, int rules) throws IOException {
        data = Files.readAllBytes(Paths.get(path));
        try {
            pfx = Pfx.getInstance(parse(data));
        } catch (IllegalArgumentException e) {
            throw new AsnException("not a PKCS#12 file: " + e.getMessage());
        }
    }

    public ASN1Encodable toASN1() {
        return pfx;
    }
}

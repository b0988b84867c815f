// Stand-in for the Pribenix PKCS#12 library class of the same name (com.pribenix), which no
// package registry serves. Built on the JDK's PKCS12 KeyStore and Bouncy Castle; only what
// BarSigner uses.
package com.pribenix.pkcs.pkcs12;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkcs.pkcs7.IgnorableAttributes;
import com.pribenix.pkix.pkix1explicit.Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PKCS12Attribute;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The contents of a PFX: one private key, its certificate chain (leaf first) and the key bag's
 * attributes. Call verifyMac first, then decryptKey and decryptCerts.
 */
public class PKCS12 {

    private final PFX pfx;
    private KeyStore store;
    private KeyStore.PrivateKeyEntry entry;
    private Certificate[] certificates;

    public PKCS12(PFX pfx) {
        this.pfx = pfx;
    }

    /** False when the password does not match the file's MAC. */
    public boolean verifyMac(PKCS12PasswordKey key) throws IOException {
        try {
            store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pfx.data), key.password);
            return true;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                return false;
            }
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void decryptKey(char[] password) throws InvalidKeyException {
        try {
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    entry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        throw new InvalidKeyException("no private key in the key store");
    }

    public void decryptCerts(char[] password) throws IOException {
        java.security.cert.Certificate[] chain = entry.getCertificateChain();
        certificates = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = new Certificate();
            try {
                certificates[i].decode(chain[i].getEncoded(), 2);
            } catch (GeneralSecurityException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    public PrivateKey getPrivateKey() {
        return entry.getPrivateKey();
    }

    public Certificate[] getCertificates() {
        return certificates;
    }

    /** The key bag's attributes, among them the friendly name (1.2.840.113549.1.9.20). */
    public IgnorableAttributes getKeyAttributes() {
        IgnorableAttributes attributes = new IgnorableAttributes();
        for (KeyStore.Entry.Attribute a : entry.getAttributes()) {
            if (a instanceof PKCS12Attribute) {
                try {
                    attributes.addValue(AsnObject.fromASN1(ASN1Primitive.fromByteArray(((PKCS12Attribute) a).getEncoded())));
                } catch (IOException e) {
                    // skipped: not an attribute
                }
            }
        }
        return attributes;
    }
}

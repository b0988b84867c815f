// Stand-in for the Pribenix security utility class of the same name (com.pribenix), which no
// package registry serves. Built on the JDK; only what BarSigner uses.
package com.pribenix.security;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

public class SecurityUtils {

    private SecurityUtils() {
    }

    /** @param algorithm e.g. "SHA512DRBG"; any "...DRBG" gives the JDK's DRBG */
    public static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        return SecureRandom.getInstance(algorithm.toUpperCase().endsWith("DRBG") ? "DRBG" : algorithm);
    }

    /** @param algorithm e.g. "ECDSA" (an EC key pair generator), "RSA" */
    public static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm.equalsIgnoreCase("ECDSA") ? "EC" : algorithm);
    }

    /** The key's X.509 SubjectPublicKeyInfo encoding. */
    public static byte[] getX509Encoded(PublicKey key) {
        return key.getEncoded();
    }
}

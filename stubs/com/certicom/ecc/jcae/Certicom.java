// Stand-in for the Certicom ECC JCA provider (com.certicom.ecc.jcae), which no package registry
// serves. Hands the work on to the JDK's SunEC, adding what SunEC lacks; only what BarSigner uses.
package com.certicom.ecc.jcae;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * KeyFactory "EC" (also makes a public key from an ECPrivateKeySpec, W = s*G) and Signature
 * "SHA512withECDSA"/"SHA256withECDSA" (verification also takes INTEGERs padded with zero bytes).
 */
public final class Certicom extends Provider {

    public Certicom() {
        super("Certicom", "1.0", "Certicom ECC provider (stand-in over SunEC)");
        add("KeyFactory", "EC", EcKeyFactory.class, EcKeyFactory::new);
        add("Signature", "SHA512withECDSA", EcdsaSignature.class, () -> new EcdsaSignature("SHA512withECDSA"));
        add("Signature", "SHA256withECDSA", EcdsaSignature.class, () -> new EcdsaSignature("SHA256withECDSA"));
    }

    private void add(String type, String algorithm, Class<?> spi, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, spi.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return factory.get();
            }
        });
    }

    private static final class EcKeyFactory extends KeyFactorySpi {

        private final KeyFactory sunEC;

        EcKeyFactory() {
            try {
                sunEC = KeyFactory.getInstance("EC", "SunEC");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            if (spec instanceof ECPrivateKeySpec) {
                ECParameterSpec params = ((ECPrivateKeySpec) spec).getParams();
                org.bouncycastle.math.ec.ECPoint g = EC5Util.convertSpec(params).getG();
                ECPoint w = EC5Util.convertPoint(g.multiply(((ECPrivateKeySpec) spec).getS()).normalize());
                spec = new ECPublicKeySpec(w, params);
            }
            return sunEC.generatePublic(spec);
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            return sunEC.generatePrivate(spec);
        }

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> specClass) throws InvalidKeySpecException {
            return sunEC.getKeySpec(key, specClass);
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            return sunEC.translateKey(key);
        }
    }

    private static final class EcdsaSignature extends SignatureSpi {

        private final Signature sunEC;

        EcdsaSignature(String algorithm) {
            try {
                sunEC = Signature.getInstance(algorithm, "SunEC");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            sunEC.initVerify(key);
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            sunEC.initSign(key);
        }

        @Override
        protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
            sunEC.initSign(key, random);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            sunEC.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            sunEC.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return sunEC.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sig) throws SignatureException {
            return sunEC.verify(minimalDer(sig));
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }

        /**
         * Re-encodes SEQUENCE { INTEGER r, INTEGER s } with minimal INTEGERs (SunEC refuses
         * leading zero bytes); anything else is returned as it is.
         */
        private static byte[] minimalDer(byte[] sig) {
            try {
                int[] pos = { 0 };
                if (sig[pos[0]++] != 0x30 || length(sig, pos) != sig.length - pos[0]) {
                    return sig;
                }
                ASN1Integer r = integer(sig, pos);
                ASN1Integer s = integer(sig, pos);
                return pos[0] == sig.length ? new DERSequence(new ASN1Encodable[] { r, s }).getEncoded() : sig;
            } catch (Exception e) {
                return sig;
            }
        }

        // read by hand: Bouncy Castle's parser refuses padded INTEGERs too
        private static ASN1Integer integer(byte[] b, int[] pos) {
            if (b[pos[0]++] != 0x02) {
                throw new IllegalArgumentException("not an INTEGER");
            }
            int len = length(b, pos);
            pos[0] += len;
            return new ASN1Integer(new BigInteger(Arrays.copyOfRange(b, pos[0] - len, pos[0])));
        }

        private static int length(byte[] b, int[] pos) {
            int first = b[pos[0]++] & 0xff;
            if (first < 0x80) {
                return first;
            }
            int len = 0;
            for (int i = 0; i < (first & 0x7f); i++) {
                len = (len << 8) | (b[pos[0]++] & 0xff);
            }
            return len;
        }
    }
}

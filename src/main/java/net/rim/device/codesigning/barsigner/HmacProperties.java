package net.rim.device.codesigning.barsigner;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.rim.device.codesigning.crypto.Base64Codec;

/**
 * Extends java.util.Properties with a keyed hash of its entries. See <code>computeHmac</code>.
 */
public class HmacProperties extends Properties
{
    private static final String HMAC_KEY = "HMAC";

    private String algorithm;

    private boolean debug;

    public HmacProperties(boolean debug)
    {
        this("HmacSHA512", debug);
    }

    public HmacProperties(String algorithm, boolean debug)
    {
        this.algorithm = algorithm;
        this.debug = debug;
    }

    /**
     * Computes the HMAC over every entry but HMAC itself (keys sorted, each key's bytes followed by
     * its value's bytes) and stores it, Base64 encoded, under HMAC.
     *
     * @param key the HMAC key
     * @throws NoSuchAlgorithmException if the HMAC algorithm is not available
     */
    public void computeHmac(byte[] key) throws NoSuchAlgorithmException
    {
        remove(HMAC_KEY);
        Mac mac = Mac.getInstance(algorithm);
        try {
            mac.init(new SecretKeySpec(key, algorithm));
        }
        catch (InvalidKeyException e) {
            throw new IllegalStateException(e.getMessage());
        }
        String[] keys = stringPropertyNames().toArray(new String[0]);
        Arrays.sort(keys);
        for (String k : keys) {
            mac.update(k.getBytes(StandardCharsets.UTF_8));
            mac.update(getProperty(k).getBytes(StandardCharsets.UTF_8));
        }
        byte[] result = mac.doFinal();
        if (debug) {
            System.out.println(HMAC_KEY + " =");
            HexDumper.dump(result);
        }
        setProperty(HMAC_KEY, new String(Base64Codec.encode(result)));
    }
}

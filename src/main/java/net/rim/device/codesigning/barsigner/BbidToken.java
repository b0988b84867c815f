package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import net.rim.device.codesigning.crypto.Base64Codec;
import net.rim.device.codesigning.crypto.CipherKey;
import net.rim.device.codesigning.crypto.StreamCipher;

/**
 * A token file issued by the signing service (given with -bbidtoken, by default bbidtoken.csk in
 * the local storage directory). It is a properties file holding the token (Token), its expiry in
 * milliseconds since 1970 (Expiry), and the token's HMAC key (HmacKey), encrypted as the CSK
 * private key is: a stream cipher keyed from the password and Salt. KeyCheck, the SHA-256 of the
 * plain key, tells whether the password was right.
 */
public class BbidToken
{
    private static final String DEFAULT_NAME = "bbidtoken.csk";

    private File file;

    private byte[] token;

    private long expiry;

    private byte[] hmacKey;

    private boolean complete;

    /**
     * @param verbose whether to print progress
     * @param path the token file, or null for the default one
     * @param password the password that unlocks the HMAC key
     * @param given whether the path was given on the command line
     */
    public BbidToken(boolean verbose, String path, String password, boolean given)
    {
        file = (given && path != null) ? new File(path)
                                       : new File(BarSigner.getLocalStorageDir(), DEFAULT_NAME);
        if (!file.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
            String tokenText = p.getProperty("Token");
            String expiryText = p.getProperty("Expiry");
            String salt = p.getProperty("Salt");
            String key = p.getProperty("HmacKey");
            String check = p.getProperty("KeyCheck");
            if (tokenText == null || expiryText == null || salt == null || key == null || check == null) {
                return;
            }
            token = tokenText.getBytes();
            expiry = Long.parseLong(expiryText.trim());
            complete = true;
            if (verbose) {
                System.out.println("Token = " + tokenText);
            }
            if (password == null || password.length() == 0) {
                return;
            }
            byte[] derived = new Pbkdf2(MessageDigest.getInstance("SHA-512"))
                .deriveKey(password, Base64Codec.decode(salt.getBytes()), 1000, 256);
            byte[] plain = Base64Codec.decode(key.getBytes());
            new StreamCipher(new CipherKey(derived, 0, 256)).update(plain, 0, plain.length);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain);
            if (Arrays.equals(digest, Base64Codec.decode(check.getBytes()))) {
                hmacKey = plain;
            }
        }
        catch (IOException | IllegalArgumentException | NoSuchAlgorithmException ex) {
            complete = false;
        }
    }

    public boolean tokenFileExists()
    {
        return file.isFile();
    }

    /**
     * Whether the file holds every field of a token.
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * Whether the token is complete and not expired.
     */
    public boolean isValid()
    {
        return complete && System.currentTimeMillis() < expiry;
    }

    public byte[] getToken()
    {
        return token;
    }

    /**
     * @return the HMAC key, or null when the password did not unlock it
     */
    public byte[] getHmacKey()
    {
        return hmacKey;
    }
}

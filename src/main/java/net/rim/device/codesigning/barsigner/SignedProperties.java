/*
 * A Properties map that can sign its own entries. sign() drops any old "Signature" entry and sorts
 * the remaining keys. It feeds each key and then its value, as UTF-8, into an SHA512withECDSA
 * signer. It converts the DER signature to fixed-width r then s, Base64-encodes it and stores it
 * back under "Signature". A parallel SHA-512 digest is computed but only printed when the debug
 * flag given at construction is set.
 */
package net.rim.device.codesigning.barsigner;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import net.rim.device.codesigning.crypto.Base64Codec;

/**
 * Extends java.util.Properties to support digital signatures.
 * See the <code>sign</code> method.
 * 
 */
public class SignedProperties extends Properties
{

    /**
     * Static, so a sign() call on any instance waits for sign() on every other instance; plain get
     * and put calls do not take it.
     */
    private static Object lock = new Object();

    private static final String SIGNATURE_KEY = "Signature";

    //<debug>
    private boolean debug; 
    //</debug>

    /** 
     * Default constructor
     */
    public SignedProperties()
    {
        this(false);
    }

    /**
     * Constructor
     * 
     * @param debug  whether to print debug output; the default constructor passes false.
     */
    public SignedProperties(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Constructor
     *
     * @param entries  the entries to start from, copied
     * @param debug  whether to print debug output
     */
    public SignedProperties(Properties entries, boolean debug)
    {
        this(debug);
        putAll(entries);
    }

    /**
     * Sign
     * @param key
     * @throws NoSuchAlgorithmException no such algorithm exception
     */
    public void sign(PrivateKey key) throws NoSuchAlgorithmException
    {
        synchronized(lock) {
            try {
                Signature ecdsaSignature = Signature.getInstance("SHA512withECDSA");
                ecdsaSignature.initSign(key);
    
                MessageDigest sha512 = MessageDigest.getInstance("SHA-512");  
    
                remove(SIGNATURE_KEY);
                // Read after the removal, so the keys array holds exactly the entries to be
                // signed.
                int size = size();
                String[] keys = new String[size];
                int entryIndex = 0;
                Enumeration enu = keys();
                while (enu.hasMoreElements()) {
                    keys[entryIndex] = (String) enu.nextElement();
                    entryIndex++;
                } 
                // Sorting makes the signed byte stream independent of hash table order, so the
                // same entries always produce the same signer input.
                Arrays.sort(keys);
    
                for (int i = 0; i < size; i++) {
                    ecdsaSignature.update(keys[i].getBytes(StandardCharsets.UTF_8));
                    sha512.update(keys[i].getBytes(StandardCharsets.UTF_8));
                    String v = getProperty(keys[i]);
                    ecdsaSignature.update(v.getBytes(StandardCharsets.UTF_8));
                    sha512.update(v.getBytes(StandardCharsets.UTF_8));
                }
                byte[] digest = sha512.digest();
    
                //<debug>
                if (debug) {
                    System.out.println(Messages
                            .getString("SignProperties.3"));
                    HexDumper.dump(digest);   
                }
                //</debug>
    
                byte[] result = ecdsaSignature.sign();   // writes in DER format.
                //<debug>
                if (debug) {
                    System.out.println(Messages
                            .getString("SignProperties.4"));
                    HexDumper.dump(result);      
                }
                //</debug>
    
                byte[] result64 = convertDerSignature(result);
                // Null means a DER length byte had its high bit set, a long-form length that
                // convertDerSignature does not decode.
                if (result64 == null) {
                    throw new IllegalStateException(Messages
                            .getString("SignProperties.5"));
                }
    
                //<debug>
                if (debug) {
                    System.out.println(Messages
                            .getString("SignProperties.6"));   
                    HexDumper.dump(result64);   
                }
                //</debug>
    
                byte[] encodeResult = Base64Codec.encode(result64);
                // The signature is stored as an ordinary entry after signing; sign() removes it
                // first, so signing again leaves the previous value out of the signed data.
                setProperty(SIGNATURE_KEY, new String(encodeResult));
            }
            catch (InvalidKeyException e) {
                // Key and signature failures become unchecked exceptions; only
                // NoSuchAlgorithmException leaves sign() as a checked exception.
                throw new IllegalStateException(Messages
                          .getString("SignProperties.7"));
            }
            catch (SignatureException e) {
                throw new IllegalStateException(Messages
                        .getString("SignProperties.8"));
            }
        }
    }

    /**
     * Each of r and s gets SIG_LIMIT + 1 = 66 bytes, enough for a 521-bit integer, so the output
     * is always 132 bytes.
     */
    private static final int SIG_LIMIT = 65;

    // Utility functions 
    // Convert an ECDSA signature from DER format to raw r||s format 
    private static byte[] convertDerSignature(byte[] derSignature)
    {
        // r = bytes 0-65, s = 66-131
        byte[] rs = new byte[(SIG_LIMIT * 2) + 2];

        int index, length;
        // Reads r's length at offset 4, which assumes a header of 0x30, 0x81, sequence length,
        // then the 0x02 tag at offset 3.
        index = 4;

        if ((derSignature[index] & 0x80) != 0) {
            return null;
        }

        length = derSignature[index];

        // A longer r, e.g. 67 bytes with a leading zero, drops its extra leading bytes: index
        // becomes 4 + 1 + 1 = 6 and the last 66 bytes are copied; index then lands on s's length
        // byte at 73.
        if (length >= SIG_LIMIT + 1) {
            index += (length - (SIG_LIMIT + 1)) + 1;
            System.arraycopy(derSignature, index, rs, 0, SIG_LIMIT + 1);
            index += SIG_LIMIT + 2; 
        }
        else {
            // A shorter r, e.g. 65 bytes, is right-aligned at rs offset 1 with a zero pad; index
            // += 66 reaches s's length byte at 71, skipping its 0x02 tag.
            index++;
            System.arraycopy(derSignature, index, rs, (SIG_LIMIT + 1) - length, length);
            index += length + 1;       
        }

        if ((derSignature[index] & 0x80) != 0) {
            return null;
        }

        length = derSignature[index];

        // Same handling for s, written into the second half starting at rs offset 66.
        if (length >= SIG_LIMIT + 1) {
            index += (length - (SIG_LIMIT + 1)) + 1;
            System.arraycopy(derSignature, index, rs, SIG_LIMIT + 1, SIG_LIMIT + 1);
        }
        else {
            index++;
            System.arraycopy(derSignature, index, rs, (SIG_LIMIT + 1) + ((SIG_LIMIT + 1) - length), length);
        }

        return rs;
    }

}

package net.rim.device.codesigning.barsigner;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based key derivation functions from PKCS#5 (PBKDF1 and PBKDF2).
 */
public class Pbkdf2 {

	public static final int MODE_PBKDF1 = 1;
	public static final int MODE_PBKDF2 = 2;

	public int mode;
	public MessageDigest digest;

	private byte[] T = null;
	private byte[] Ti = null;
	private byte[] counterBytes = new byte[4];

	/**
	 * Creates a PBKDF2 key derivation function.
	 * 
	 * @param h the digest to use
	 */
	public Pbkdf2(MessageDigest h) {
		this(h, MODE_PBKDF2);
	}

	/**
	 * Creates a key derivation function.
	 * 
	 * @param h the digest to use
	 * @param version MODE_PBKDF1 or MODE_PBKDF2
	 */
	public Pbkdf2(MessageDigest h, int version) {
		digest = h;

		if (version != MODE_PBKDF1 && version != MODE_PBKDF2) {
			throw new IllegalArgumentException();
		} else {
			mode = version;
		}
	}

	/**
	 * Derives a key from a password.
	 * 
	 * @param aPassword the password
	 * @param aSalt the salt
	 * @param aIterationCount the iteration count, at least 1
	 * @param aKeyLength the key length in bytes, at least 1
	 * @return the derived key
	 * @throws NoSuchAlgorithmException if no HMAC matches the digest
	 */
	public byte[] deriveKey(String aPassword, byte[] aSalt, int aIterationCount, int aKeyLength)
			throws NoSuchAlgorithmException {

		if (aIterationCount < 1 || aKeyLength < 1) {
			throw new IllegalArgumentException();
		}

		switch (mode) {
		case MODE_PBKDF1:
			return deriveKeyPbkdf1(aPassword.getBytes(), aSalt, aIterationCount, aKeyLength);
		case MODE_PBKDF2:
			return deriveKeyPbkdf2(aPassword.getBytes(), aSalt, aIterationCount, aKeyLength);
		default:
			return null;
		}

	}

	/**
	 * As PKCS#5 version 1.5
	 * 
	 * @param aPassword the password
	 * @param aSalt the salt
	 * @param aIterationCount the iteration count
	 * @param aKeyLength the key length in bytes
	 * @return the derived key
	 */
	private byte[] deriveKeyPbkdf1(byte[] aPassword, byte[] aSalt, int aIterationCount, int aKeyLength) {

		if (aKeyLength > this.digest.getDigestLength()) {
			throw new IllegalArgumentException();
		}

		if (T == null) {
			T = new byte[digest.getDigestLength()];
		}

		digest.update(aPassword);
		digest.update(aSalt);
		digest.digest(T);

		while (--aIterationCount > 0) {
			digest.update(T);
			digest.digest(T);
		}

		byte[] key = new byte[aKeyLength];

		System.arraycopy(T, 0, key, 0, key.length);

		wipe(T);

		return key;

	}

	/**
	 * As PKCS#5 version 2.0
	 * 
	 * @param aPassword the password
	 * @param aSalt the salt
	 * @param aIterationCount the iteration count
	 * @param aKeyLength the key length in bytes
	 * @return the derived key
	 * @throws NoSuchAlgorithmException if no HMAC matches the digest
	 */
	private byte[] deriveKeyPbkdf2(byte[] aPassword, byte[] aSalt, int aIterationCount, int aKeyLength)
			throws NoSuchAlgorithmException {
		Mac mac;
		String hmacAlg;

		// currently just map the sha variant to the equivalent hmac
		String digestAlg = digest.getAlgorithm();
		if (digestAlg.equals("SHA-1")) {
			hmacAlg = "HmacSHA1";
		} else if (digestAlg.equals("SHA-512")) {
			hmacAlg = "HmacSHA512";
		} else {
			throw new NoSuchAlgorithmException();
		}

		mac = Mac.getInstance(hmacAlg);

		SecretKeySpec key = new SecretKeySpec(aPassword, hmacAlg);

		try {
			mac.init(key);
		} catch (InvalidKeyException ike) {
			// ignore
		}

		int hlen = mac.getMacLength();

		if (T == null) {
			T = new byte[hlen];
		}
		if (Ti == null) {
			Ti = new byte[hlen];
		}

		int blocks = (aKeyLength + hlen - 1) / hlen;
		int r = aKeyLength - ((blocks - 1) * hlen);
		byte[] retval = new byte[aKeyLength];

		int i, k;

		for (i = 0; i < blocks; i++) {

			mac.update(aSalt);
			mac.update(writeCounter(i + 1, counterBytes));

			try {
				mac.doFinal(Ti, 0);
			} catch (ShortBufferException e) {
				// ignore
			}

			System.arraycopy(Ti, 0, T, 0, hlen);

			// Every block is iterated the full count.
			for (int j = 1; j < aIterationCount; j++) {
				mac.update(Ti);

				try {
					mac.doFinal(Ti, 0);
				} catch (ShortBufferException e) {
					// ignore
				}

				mac.reset();

				for (k = 0; k < hlen; k++) {
					T[k] ^= Ti[k];
				}
			}

			int copySize = (i != (blocks - 1)) ? hlen : r;

			System.arraycopy(T, 0, retval, (i * hlen), copySize);

		}

		wipe(T);
		wipe(Ti);

		return retval;

	}

	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	// UTILITY FUNCTIONS
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------

	public static void wipe(byte[] b) {
		for (int x = 0; x < b.length; x++) {
			b[x] = 0;
		}
	}

	private static byte[] writeCounter(int ctr, byte[] buf) {
		buf[0] = (byte) (ctr >> 24);
		buf[1] = (byte) (ctr >> 16);
		buf[2] = (byte) (ctr >> 8);
		buf[3] = (byte) (ctr);

		return buf;
	}

}

package net.rim.device.codesigning.crypto;

import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key taken from part of a byte array.
 */
public class SymmetricKey extends SecretKeySpec {

	/**
	 * @param aKey the key material
	 * @param aOffset where the key starts
	 * @param aBits the key length in bits (128, 192 or 256)
	 */
	public SymmetricKey(byte[] aKey, int aOffset, int aBits) {
		super(aKey, aOffset, aBits / 8, "AES");
	}
}

package net.rim.device.codesigning.crypto;

/**
 * Key material for a StreamCipher, taken from part of a byte array.
 */
public class CipherKey {

	final byte[] key;

	public CipherKey(byte[] aKey, int aOffset, int aLength) {
		key = new byte[aLength];
		System.arraycopy(aKey, aOffset, key, 0, aLength);
	}
}

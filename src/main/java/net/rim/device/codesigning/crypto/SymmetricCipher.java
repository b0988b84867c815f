package net.rim.device.codesigning.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES in counter mode with a zero initial counter: encrypts in place, keeping the length.
 * Encrypting the result again with the same key gives back the plain text.
 */
public class SymmetricCipher {

	private final Cipher cipher;

	public SymmetricCipher(SymmetricKey aKey) {
		try {
			cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, aKey, new IvParameterSpec(new byte[16]));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void encrypt(byte[] aData, int aOffset, int aLength) {
		try {
			cipher.update(aData, aOffset, aLength, aData, aOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}

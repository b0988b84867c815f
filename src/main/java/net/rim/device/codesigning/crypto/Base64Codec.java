package net.rim.device.codesigning.crypto;

import java.util.Base64;

/**
 * Base64 encoding and decoding of byte arrays (standard alphabet, no line breaks).
 */
public class Base64Codec {

	private Base64Codec() {
		// Prevent instantiation
	}

	public static byte[] encode(byte[] aData) {
		return Base64.getEncoder().encode(aData);
	}

	public static byte[] decode(byte[] aData) {
		return Base64.getMimeDecoder().decode(aData);
	}
}

/*
 * Converts a byte array to lowercase hexadecimal text, two ASCII characters per input byte.
 */
package net.rim.device.codesigning.crypto;

/**
 * Encodes bytes as lowercase hexadecimal text.
 */
public class ByteEncoder {

	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	private ByteEncoder() {
		// Prevent instantiation
	}

	public static byte[] encode(byte[] aData) {
		byte[] text = new byte[aData.length * 2];
		for (int i = 0; i < aData.length; i++) {
			// Masking after the unsigned shift makes byte 0x9C give index 9, so the pair is "9c".
			text[2 * i] = DIGITS[(aData[i] >>> 4) & 0x0F];
			text[2 * i + 1] = DIGITS[aData[i] & 0x0F];
		}
		return text;
	}
}

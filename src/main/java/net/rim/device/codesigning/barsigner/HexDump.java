package net.rim.device.codesigning.barsigner;

/**
 * Utility for processing byte arrays in hexadecimal
 */
class HexDump {
	/**
	 * @param aValue The hex digit (must be in the range 0 to 15)
	 * @return The hex digit as a char, or 'x' if out of range
	 */
	private static char toHexDigit(int aValue) {
		if (0 <= aValue && aValue < 10) {
			return (char) ('0' + aValue);
		}
		if (10 <= aValue && aValue < 16) {
			return (char) ('a' + aValue - 10);
		}
		return 'x';
	}

	/**
	 * Displays a byte array in hexadecimal format.
	 * 
	 * @param aBytes The byte array to display
	 */
	public static void hexDump(byte[] aBytes) {
		StringBuffer repns = new StringBuffer();
		for (int i = 0; i < aBytes.length; i++) {
			if (i != 0 && i % 16 == 0) {
				repns.append('\r');
				repns.append('\n');
			}
			repns.append(toHexDigit((aBytes[i] >>> 4) & 0x0F));
			repns.append(toHexDigit(aBytes[i] & 0x0F));
			repns.append(' ');
		}
		System.out.println(repns.toString());
	}
}

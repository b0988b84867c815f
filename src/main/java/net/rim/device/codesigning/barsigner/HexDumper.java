package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import com.pribenix.pkix.pkix1explicit.Certificate;

/**
 * Utility for processing byte arrays in hexadecimal, and other helpers of BarSigner
 */
class HexDumper {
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
	public static void dump(byte[] aBytes) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < aBytes.length; i++) {
			if (i != 0 && i % 16 == 0) {
				text.append('\r');
				text.append('\n');
			}
			text.append(toHexDigit((aBytes[i] >>> 4) & 0x0F));
			text.append(toHexDigit(aBytes[i] & 0x0F));
			text.append(' ');
		}
		System.out.println(text.toString());
	}

	/**
	 * Prepares the command line for parsing: trims each argument and drops empty ones.
	 * 
	 * @param aArgs The arguments as given
	 * @return The arguments to parse
	 */
	public static String[] preprocessArgs(String[] aArgs) {
		List<String> args = new ArrayList<String>();
		for (String arg : aArgs) {
			if (arg != null && arg.trim().length() > 0) {
				args.add(arg.trim());
			}
		}
		return args.toArray(new String[args.size()]);
	}

	/**
	 * @param aTargets The signing targets
	 * @return true if every target is signed by the signing authority (RDK or PBDT)
	 */
	public static boolean isServerTarget(String[] aTargets) {
		for (String target : aTargets) {
			if (!target.equals("RDK") && !target.equals("PBDT")) {
				return false;
			}
		}
		return aTargets.length > 0;
	}

	/**
	 * Prints one line of output.
	 * 
	 * @param aLine The line to print
	 */
	public static void printLine(String aLine) {
		System.out.println(aLine);
	}

	/**
	 * Stores a private key and its certificate chain in a PKCS#12 file under the name "bbpass".
	 * 
	 * @param aChain The certificate chain, the key's certificate first
	 * @param aKey The private key
	 * @param aPath The file to write
	 * @param aPassword The password of the file and the key
	 * @return true if the file was written
	 */
	public static boolean storeKeyAndChain(Certificate[] aChain, PrivateKey aKey, String aPath, String aPassword) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			java.security.cert.Certificate[] chain = new java.security.cert.Certificate[aChain.length];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = factory.generateCertificate(new ByteArrayInputStream(aChain[i].encode(2)));
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("bbpass", aKey, aPassword.toCharArray(), chain);
			try (OutputStream out = new FileOutputStream(aPath)) {
				store.store(out, aPassword.toCharArray());
			}
			return true;
		} catch (Exception e) {
			System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
			return false;
		}
	}
}

/*
 * Runs a CSK file round trip in the current directory with a fixed password: delete, expect
 * invalid, write, reopen with a new instance, expect valid. Each failure path deletes the file and
 * returns false; main registers the provider, prints the verdict and exits with status 1 on
 * failure.
 */
package net.rim.device.codesigning.barsigner;

import com.certicom.ecc.jcae.Certicom;

import java.security.Security;

/**
 * Self test for the CSK file handling. Requires the Certicom ECC provider.
 */

public class SelfTest {

	public final String INDENT = "    ";

	public static void main(String[] args) {
		Security.addProvider(new Certicom());

		SelfTest selfTest = new SelfTest();
		boolean success = selfTest.runSelfTest();

		if (success) {
			System.out.println("~~PASSED");
		} else {
			System.out.println("~~FAILED");
			// Flushed before System.exit so the failure line is written out first.
			System.out.flush();
			System.exit(1);
		}
	}

	boolean runSelfTest() {
		CskFile cskFile;

		cskFile = new CskFile(".", "password");

		cskFile.delete();

		if (cskFile.isValid()) {
			System.out.println("CSK file valid even though we have just deleted it");
			cskFile.delete();
			return false;
		}

		try {
			cskFile.write();
		} catch (Exception e) {
			System.out.println("Exception thrown when trying to create CSK file");
			cskFile.delete();
			return false;
		}

		// A separate instance, not the writer, does the validity check.
		cskFile = new CskFile(".", "password");

		if (!cskFile.isValid()) {
			System.out.println("CSK file not valid even though we just created a new one");
			cskFile.delete();
			return false;
		}

		cskFile.delete();

		return true;
	}
}

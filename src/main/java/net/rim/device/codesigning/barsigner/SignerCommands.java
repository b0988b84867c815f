package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

import net.rim.device.codesigning.util.Base64;
import net.rim.device.codesigning.bar.manifest.model.BarAttributes;
import net.rim.device.codesigning.bar.manifest.model.BarManifestFile;

/**
 * The SignerCommands class encapsulates the commands the Signer can execute to
 * perform code signing operations. The commands include: - deleteCskFile -
 * ensureCskFile - registerCsjFile - requestSignature
 */
class SignerCommands {

	// Constants identifying the version of the Properties that is sent to the
	// signature server in the request.
	public static final String REQUEST_VERSION_VALUE = "1";

	// Constants identifying the keys for the properties that are sent to the
	// server in the request.
	public static final String VERSION_KEY = "Version";
	public static final String COMMAND_KEY = "Command";
	public static final String SIGNER_ID_KEY = "SignerID";
	public static final String CLIENT_ID_KEY = "ClientID";
	public static final String MANIFEST_KEY = "MF";
	public static final String SIGNATURE_FILE_KEY = "SF";
	public static final String DEV_CERT_KEY = "DevCert";

	// Constants identifying the version of the Properties that will be received
	// from the signature server in response
	public static final String RESPONSE_VERSION_VALUE = "1";

	// Constants identifying the keys for the properties that will be received
	// from the signature server
	public static final String RESPONSE_VERSION_KEY = "Version";
	public static final String RESPONSE_KEY = "Response";
	public static final String ERROR_KEY = "Error";
	public static final String ERROR_CODE_KEY = "ErrorCode";
	public static final String ERROR_PARAM1_KEY = "ErrorParam1";
	public static final String ERROR_PARAM2_KEY = "ErrorParam2";
	public static final String ERROR_PARAM3_KEY = "ErrorParam3";
	public static final String CONFIRM_KEY = "Confirm";

	public static final String PACKAGE_AUTHOR_ID_KEY = "Package-Author-Id";
	public static final String PACKAGE_ID_KEY = "Package-Id";
	public static final String PACKAGE_VERSION_KEY = "Package-Version";
	public static final String PACKAGE_VERSION_ID_KEY = "Package-Version-Id";
	public static final String APPLICATION_ID_KEY = "Application-Id";
	public static final String APPLICATION_VERSION_ID_KEY = "Application-Version-Id";
	public static final String SIGNATURE_KEY = "Signature";
	public static final String PACKAGE_ISSUE_DATE_KEY = "Package-Issue-Date";
	public static final String DEBUG_TOKEN_EXPIRY_DATE_KEY = "Debug-Token-Expiry-Date";
	public static final String DEBUG_TOKEN_SYSTEM_ACTIONS_KEY = "Debug-Token-System-Actions";

	/**
	 * Delete the given csk file
	 * 
	 * @param aVerbose
	 *            Produce verbose output for debugging
	 * @param aFilePath
	 *            The path to the CSK file to delete
	 */
	public static void deleteCskFile(boolean aVerbose, String aFilePath) {
		CskFile cskFile = new CskFile(aVerbose, aFilePath, null);
		cskFile.delete();
		System.out.println(MessageBundle.getMessage("Helper.23")); //$NON-NLS-1$
	}

	/**
	 * Ensures that a valid CSK file (certificate signing key file) exists. If
	 * a valid one already exists, then it will not overwrite the existing
	 * file.
	 * 
	 * @param aVerbose
	 *            Produce verbose output for debugging
	 * @param aFilePath
	 *            The path to the CSK file to ensure
	 * @param aPassword
	 *            The password to use to encrypt the key when it is written to
	 *            disk.
	 * @throws IOException
	 *             If it encounters a problem while opening or writing to the
	 *             file system
	 * @throws NoSuchAlgorithmException
	 *             If a required algorithm is not available
	 */
	public static void ensureCskFile(boolean aVerbose, String aFilePath, String aPassword) throws IOException,
			NoSuchAlgorithmException {
		CskFile cskFile = new CskFile(aVerbose, aFilePath, aPassword);

		if (cskFile.isValid()) {
			// The file was read successfully, so we can assume that it is
			// currently valid.
			System.out.println(MessageBundle.getMessage("Helper.24")); //$NON-NLS-1$
		} else {
			// The CSK file is either not present or has been corrupted.
			// In either case, create a new one. This will cause us to lose an
			// existing key pair, but that loss is unavoidable if the file is
			// corrupted.
			cskFile.write();
			System.out.println(MessageBundle.getMessage("Helper.25")); //$NON-NLS-1$
		}
	}

	/**
	 * Registers a CSJ file with the signature server if both the CSJ file and
	 * the CSK file are valid.
	 * 
	 * @param aVerbose
	 *            Produce verbose output for debugging
	 * @param aDataDir
	 *            The name of the data directory
	 * @param aPassword
	 *            The password of the CSK file
	 * @param aUrl
	 *            Passed on to the CSJ file
	 * @param aNotifyEmail
	 *            Passed on to the CSJ file
	 * @throws IOException
	 *             If there's a problem reading the CSJ or CSK files
	 * @throws NoSuchAlgorithmException
	 *             If a required algorithm is not available
	 */
	public static void registerCsjFile(boolean aVerbose, String aDataDir, String aPassword, String aUrl,
			String aNotifyEmail) throws IOException, NoSuchAlgorithmException {
		CsjFile csjFile = new CsjFile(aVerbose, aDataDir, aPassword, aUrl, aNotifyEmail);

		if (!csjFile.isValid()) {
			throw new IllegalStateException(MessageBundle.getMessage("Helper.26")); //$NON-NLS-1$
		}

		CskFile cskFile = new CskFile(aVerbose, aDataDir, aPassword);

		if (!cskFile.isValid()) {
			throw new IllegalStateException(MessageBundle.getMessage("CsjFile.29")); //$NON-NLS-1$
		}

		csjFile.register();

		System.out.println(MessageBundle.getMessage("BarSigner.1") + MessageBundle.getMessage("Helper.28")); //$NON-NLS-1$
	}

	/**
	 * Requests that the server sign the given manifest and signing parameters
	 * and return the resulting signature.
	 * 
	 * @param aVerbose
	 *            Produce verbose output for debugging
	 * @param aDataDir
	 *            The name of the data directory
	 * @param aPassword
	 *            The password of the CSK file
	 * @param aManifestFile
	 *            The bar manifest to be signed; its attributes are updated
	 *            with the ids returned by the server
	 * @param aSigningParameters
	 *            The signing parameters sent along with the request
	 * @param aDevCert
	 *            The developer certificate sent along with the request
	 * @return A byte array containing the signature in DER format
	 * @throws IOException
	 *             If there's a problem reading the files or communicating with
	 *             the server
	 * @throws NoSuchAlgorithmException
	 *             If a required algorithm is not available
	 */
	public static byte[] requestSignature(boolean aVerbose, String aDataDir, String aPassword,
			BarManifestFile aManifestFile, SigningParameters aSigningParameters, byte[] aDevCert) throws IOException,
			NoSuchAlgorithmException {
		String clientId;
		ByteArrayOutputStream outputStream;
		byte[] signatureBytes;

		if (aVerbose) {
			System.out.println(MessageBundle.getMessage("Helper.29")); //$NON-NLS-1$
		}

		String signerName = aSigningParameters.getSignerId();
		DbFile dbFile = new DbFile(aVerbose, aDataDir);

		if (!dbFile.isValid()) {
			throw new IllegalStateException(MessageBundle.getMessage("Helper.30")); //$NON-NLS-1$
		}

		clientId = dbFile.getClientId(signerName);

		URL url = dbFile.getSignerUrl(signerName);

		CskFile cskFile = new CskFile(aVerbose, aDataDir, aPassword);
		if (!cskFile.isValid()) {
			throw new IllegalStateException(MessageBundle.getMessage("Helper.31")); //$NON-NLS-1$
		}

		// Sign the client properties file with the private key
		ECPrivateKey signerPrivateKey = cskFile.getPrivateKey();

		if (signerPrivateKey == null) {
			throw new IllegalStateException(MessageBundle.getMessage("Helper.32")); //$NON-NLS-1$
		}

		// Convert the manifest file into a base 64 encoded byte array.
		outputStream = new ByteArrayOutputStream();
		aManifestFile.write(outputStream);
		byte[] manifestFileBytes = Base64.encode(outputStream.toByteArray());

		// Convert the signing parameters object into a base 64 encoded byte array
		outputStream = new ByteArrayOutputStream();
		aSigningParameters.write(outputStream);
		byte[] signingParametersBytes = Base64.encode(outputStream.toByteArray());

		// Convert the dev cert byte array into a base 64 encoded byte array
		byte[] devCertBytes = Base64.encode(aDevCert);

		// Create the set of Properties that will be sent to the server for
		// signing
		SignedProperties requestProperties = new SignedProperties(aVerbose);
		requestProperties.setProperty(VERSION_KEY, REQUEST_VERSION_VALUE);
		requestProperties.setProperty(COMMAND_KEY, "Signature Request"); //$NON-NLS-1$
		requestProperties.setProperty(SIGNER_ID_KEY, signerName);
		requestProperties.setProperty(CLIENT_ID_KEY, clientId);
		requestProperties.setProperty(MANIFEST_KEY, new String(manifestFileBytes));
		requestProperties.setProperty(SIGNATURE_FILE_KEY, new String(signingParametersBytes));
		requestProperties.setProperty(DEV_CERT_KEY, new String(devCertBytes));

		// Sign the request properties file
		requestProperties.sign(signerPrivateKey);

		// Dump the contents of the request properties to the command line in a
		// human-readable form
		if (aVerbose) {
			System.out.println(MessageBundle.getMessage("CsjFile.43")); //$NON-NLS-1$
			System.out.println(VERSION_KEY + " = " + REQUEST_VERSION_VALUE); //$NON-NLS-1$
			System.out.println(COMMAND_KEY + " = " + "Signature Request"); //$NON-NLS-1$
			System.out.println(SIGNER_ID_KEY + " = " + signerName); //$NON-NLS-1$
			System.out.println(CLIENT_ID_KEY + " = " + clientId); //$NON-NLS-1$
			System.out.println(MANIFEST_KEY + " = "); //$NON-NLS-1$
			HexDump.hexDump(manifestFileBytes);
			System.out.println(SIGNATURE_FILE_KEY + " = "); //$NON-NLS-1$
			HexDump.hexDump(signingParametersBytes);
			System.out.println(DEV_CERT_KEY + " = "); //$NON-NLS-1$
			HexDump.hexDump(devCertBytes);
		}

		ResponseClient responseClient = new ResponseClient(aVerbose, url);

		responseClient.post(requestProperties);
		Properties responseProperties = responseClient.readResponse();
		// Dump the contents of the response properties to the command line in a
		// human-readable form
		if (aVerbose) {
			System.out.println(MessageBundle.getMessage("CsjFile.55"));
			System.out.println(RESPONSE_VERSION_KEY + " = " + responseProperties.getProperty(RESPONSE_VERSION_KEY));
			System.out.println(RESPONSE_KEY + " = " + responseProperties.getProperty(RESPONSE_KEY));
			System.out.println(CONFIRM_KEY + " = " + responseProperties.getProperty(CONFIRM_KEY));
			System.out.println(ERROR_KEY + " = " + formatError(responseProperties));
			System.out.println("]");
		}

		// Make sure that we got a valid Properties object that we thought we
		// did in response to our request
		String versionValue = responseProperties.getProperty(RESPONSE_VERSION_KEY);
		if (versionValue == null || !versionValue.equals(RESPONSE_VERSION_VALUE)) {

			// The response was not a valid Properties file. The Properties file
			// might not actually be a Properties at all (e.g. - it might be
			// some
			// sort of HTML error produced by the servlet container). Try to get
			// the error from the Properties object.
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("CsjFile.61")); //$NON-NLS-1$
			} else {
				throw new IllegalStateException(formatError(responseProperties));
			}

		}
		String responseValue = responseProperties.getProperty(RESPONSE_KEY);
		if (responseValue == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			} else {
				throw new IllegalStateException(formatError(responseProperties));
			}
		} else if (!responseValue.equals("Signature Response")) {
			throw new IllegalStateException(MessageBundle.getMessage("Helper.54"));
		}

		String confirmValue = responseProperties.getProperty(CONFIRM_KEY);
		if (confirmValue == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			} else {
				throw new IllegalStateException(formatError(responseProperties));
			}
		}

		BarAttributes mainAttrs = aManifestFile.getMainAttributes();
		BarAttributes manifestMainAttrs = aManifestFile.getPackageAttributes();
		BarAttributes manifestAppAttrs = aManifestFile.getApplicationAttributes();

		String version = mainAttrs.getValue(BarAttributes.Name.MANIFEST_VERSION);
		boolean newFormat = version.equals("1.2") || version.equals("1.3") || version.equals("1.4");

		boolean isApplication = false;
		boolean isDebugToken = false;
		String packageType = manifestMainAttrs.getValueByName(BarAttributes.Name.PACKAGE_TYPE.toString());
		if (packageType != null && packageType.equals("application")) {
			isApplication = true;
		}
		if (packageType != null && packageType.equals("debug-token")) {
			isDebugToken = true;
		}

		// Validate the package author id property in the response
		String packageAuthorId = responseProperties.getProperty(PACKAGE_AUTHOR_ID_KEY);
		if (packageAuthorId == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			}
			throw new IllegalStateException(formatError(responseProperties));
		} else if (aVerbose) {
			System.out.println(MessageBundle.getMessage("CsjFile.50") + PACKAGE_AUTHOR_ID_KEY + " = ");
			HexDump.hexDump(packageAuthorId.getBytes());
		}

		// Validate the package id property in the response
		String packageId = responseProperties.getProperty(PACKAGE_ID_KEY);
		if (packageId == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			}
			throw new IllegalStateException(formatError(responseProperties));
		} else if (aVerbose) {
			System.out.println(MessageBundle.getMessage("CsjFile.50") + PACKAGE_ID_KEY + " = ");
			HexDump.hexDump(packageId.getBytes());
		}

		// Validate the package version id property in the response
		String packageVersionId = responseProperties.getProperty(PACKAGE_VERSION_ID_KEY);
		if (packageVersionId == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			}
			throw new IllegalStateException(formatError(responseProperties));
		} else if (aVerbose) {
			System.out.println(MessageBundle.getMessage("CsjFile.50") + PACKAGE_VERSION_ID_KEY + " = ");
			HexDump.hexDump(packageVersionId.getBytes());
		}

		// Validate the package issue date in the property in the response
		String packageIssueDate = responseProperties.getProperty(PACKAGE_ISSUE_DATE_KEY);
		if (isDebugToken && packageIssueDate == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			}
			throw new IllegalStateException(formatError(responseProperties));
		} else if (packageIssueDate != null && aVerbose) {
			System.out.println(PACKAGE_ISSUE_DATE_KEY + " = ");
			HexDump.hexDump(packageIssueDate.getBytes());
		}

		String applicationId = null;
		String applicationVersionId = null;
		if (isApplication) {
			// Validate the application id property in the response
			applicationId = responseProperties.getProperty(APPLICATION_ID_KEY);
			if (applicationId == null) {
				if (responseProperties.getProperty(ERROR_KEY) == null) {
					throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
				}
				throw new IllegalStateException(formatError(responseProperties));
			} else if (aVerbose) {
				System.out.println(MessageBundle.getMessage("CsjFile.50") + APPLICATION_ID_KEY + " = ");
				HexDump.hexDump(applicationId.getBytes());
			}

			// Validate the application version id property in the response
			applicationVersionId = responseProperties.getProperty(APPLICATION_VERSION_ID_KEY);
			if (applicationVersionId == null) {
				if (responseProperties.getProperty(ERROR_KEY) == null) {
					throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
				}
				throw new IllegalStateException(formatError(responseProperties));
			} else if (aVerbose) {
				System.out.println(MessageBundle.getMessage("CsjFile.50") + APPLICATION_VERSION_ID_KEY + " = ");
				HexDump.hexDump(applicationVersionId.getBytes());
			}
		}

		String packageVersion = null;
		String debugTokenExpiryDate = null;
		String debugTokenSystemActions = null;
		if (isDebugToken) {
			// Validate the package version property in the response
			packageVersion = responseProperties.getProperty(PACKAGE_VERSION_KEY);
			if (packageVersion == null) {
				if (responseProperties.getProperty(ERROR_KEY) == null) {
					throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
				}
				throw new IllegalStateException(formatError(responseProperties));
			} else if (aVerbose) {
				System.out.println(PACKAGE_VERSION_KEY + " = ");
				HexDump.hexDump(packageVersion.getBytes());
			}

			// Validate the debug token expiry date property in the response
			debugTokenExpiryDate = responseProperties.getProperty(DEBUG_TOKEN_EXPIRY_DATE_KEY);
			if (debugTokenExpiryDate == null) {
				if (responseProperties.getProperty(ERROR_KEY) == null) {
					throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
				}
				throw new IllegalStateException(formatError(responseProperties));
			} else if (aVerbose) {
				System.out.println(DEBUG_TOKEN_EXPIRY_DATE_KEY + " = ");
				HexDump.hexDump(debugTokenExpiryDate.getBytes());
			}

			// The debug token system actions property is optional
			debugTokenSystemActions = responseProperties.getProperty(DEBUG_TOKEN_SYSTEM_ACTIONS_KEY);
			if (aVerbose && debugTokenSystemActions != null) {
				System.out.println(DEBUG_TOKEN_SYSTEM_ACTIONS_KEY + " = ");
				HexDump.hexDump(debugTokenSystemActions.getBytes());
			}
		}

		// Now add the id properties to the bar manifest attributes

		// Add the Package-Author-Id Bar attribute outside of package section of bar manifest file
		if (manifestMainAttrs.containsKey(BarAttributes.Name.PACKAGE_AUTHOR_ID)) {
			manifestMainAttrs.remove(BarAttributes.Name.PACKAGE_AUTHOR_ID);
		}
		manifestMainAttrs.put(BarAttributes.Name.PACKAGE_AUTHOR_ID, packageAuthorId);

		// Add the Package-Id Bar attribute outside of package section of bar manifest file
		if (manifestMainAttrs.containsKey(BarAttributes.Name.PACKAGE_ID)) {
			manifestMainAttrs.remove(BarAttributes.Name.PACKAGE_ID);
		}
		manifestMainAttrs.put(BarAttributes.Name.PACKAGE_ID, packageId);

		// Add the Package-Version-Id Bar attribute outside of package section
		// of bar manifest file
		if (manifestMainAttrs.containsKey(BarAttributes.Name.PACKAGE_VERSION_ID)) {
			manifestMainAttrs.remove(BarAttributes.Name.PACKAGE_VERSION_ID);
		}
		manifestMainAttrs.put(BarAttributes.Name.PACKAGE_VERSION_ID, packageVersionId);

		// Add the Package-Issue-Date Bar attribute outside of package section
		// of bar manifest file. The Package-Issue-Date bar attribute is only
		// written for versions 1.2, 1.3 and 1.4 of the bar format.
		if (newFormat) {
			if (manifestMainAttrs.containsKey(BarAttributes.Name.PACKAGE_ISSUE_DATE)) {
				manifestMainAttrs.remove(BarAttributes.Name.PACKAGE_ISSUE_DATE);
			}
			manifestMainAttrs.put(BarAttributes.Name.PACKAGE_ISSUE_DATE, packageIssueDate);
		}

		if (isApplication) {
			// Add the Application-Id bar attribute
			if (manifestAppAttrs.containsKey(BarAttributes.Name.APPLICATION_ID)) {
				manifestAppAttrs.remove(BarAttributes.Name.APPLICATION_ID);
			}
			manifestAppAttrs.put(BarAttributes.Name.APPLICATION_ID, applicationId);

			// Add the Application-Version-Id bar attribute
			if (manifestAppAttrs.containsKey(BarAttributes.Name.APPLICATION_VERSION_ID)) {
				manifestAppAttrs.remove(BarAttributes.Name.APPLICATION_VERSION_ID);
			}
			manifestAppAttrs.put(BarAttributes.Name.APPLICATION_VERSION_ID, applicationVersionId);
		}

		if (isDebugToken) {
			// Add the Package-Version bar attribute outside of package section 
			// of bar manifest file
			if (packageVersion != null) {
				manifestMainAttrs.put(BarAttributes.Name.PACKAGE_VERSION, packageVersion);
			}

			// Add the Debug-Token-Expiry-Date bar attribute
			manifestAppAttrs.put(BarAttributes.Name.DEBUG_TOKEN_EXPIRY_DATE, debugTokenExpiryDate);

			// Add the Debug-Token-System-Actions bar attribute if present
			if (debugTokenSystemActions == null) {
				manifestAppAttrs.remove(BarAttributes.Name.DEBUG_TOKEN_SYSTEM_ACTIONS);
			} else {
				manifestAppAttrs.put(BarAttributes.Name.DEBUG_TOKEN_SYSTEM_ACTIONS, debugTokenSystemActions);
			}
		}

		// Make sure that the response included the signature
		String signature = responseProperties.getProperty(SIGNATURE_KEY);
		if (signature == null) {
			if (responseProperties.getProperty(ERROR_KEY) == null) {
				throw new IllegalStateException(MessageBundle.getMessage("Helper.51"));
			}
			throw new IllegalStateException(formatError(responseProperties));
		} else if (aVerbose) {
			System.out.println(MessageBundle.getMessage("CsjFile.50") + SIGNATURE_KEY + " = ");
			HexDump.hexDump(responseProperties.getProperty(SIGNATURE_KEY).getBytes());
		}

		// Convert the base 64 encoded signature value into a byte array
		signatureBytes = Base64.decode(signature.getBytes());

		if (aVerbose) {
			System.out.println(MessageBundle.getMessage("Helper.94"));
			HexDump.hexDump(signatureBytes);
		}

		// Convert the byte string into the DER format: a SEQUENCE header with a
		// one-byte long-form length, followed by the two halves of the
		// signature, each as a 66-byte INTEGER.
		byte[] derPrefix = { 48, -127, -120 };
		byte[] derSeparator = { 2, 0x42 };

		byte[] derSignatureBytes = new byte[derPrefix.length + derSeparator.length + derSeparator.length
				+ signatureBytes.length];
		System.arraycopy(derPrefix, 0, derSignatureBytes, 0, derPrefix.length);
		System.arraycopy(derSeparator, 0, derSignatureBytes, derPrefix.length, derSeparator.length);
		System.arraycopy(signatureBytes, 0, derSignatureBytes, derPrefix.length + derSeparator.length,
				signatureBytes.length / 2);
		System.arraycopy(derSeparator, 0, derSignatureBytes, derPrefix.length + derSeparator.length
				+ signatureBytes.length / 2, derSeparator.length);
		System.arraycopy(signatureBytes, signatureBytes.length / 2, derSignatureBytes, derPrefix.length
				+ derSeparator.length + signatureBytes.length / 2 + derSeparator.length, signatureBytes.length / 2);

		if (aVerbose) {
			System.out.println(MessageBundle.getMessage("Helper.95"));
			HexDump.hexDump(derSignatureBytes);
		}

		return derSignatureBytes;
	}

	/**
	 * Formats an error message from a signature server using the ErrorCode and
	 * ErrorParam properties if available. Otherwise, returns the text supplied
	 * by the server for the Error property. If no translation is available for
	 * the error code, then this returns the text supplied by the server for the
	 * Error property as a fallback.
	 * 
	 * @param aProperties
	 *            The Properties received from the signature server in response
	 *            to the last request
	 * @return Formatted error message
	 */
	private static String formatError(Properties aProperties) {
		String errorCode = aProperties.getProperty(ERROR_CODE_KEY);
		if (errorCode == null) {
			return aProperties.getProperty(ERROR_KEY);
		}
		String errorMessage = null;
		try {
			errorMessage = MessageBundle.getStrictMessage("Websigner." + errorCode);
		} catch (MissingResourceException ex) {
			return aProperties.getProperty(ERROR_KEY);
		}
		int errorParamCount = errorMessage.split("\\{").length - 1;
		if (errorParamCount == 0) {
			return errorMessage;
		} else if (errorParamCount == 1) {
			return MessageFormat.format(errorMessage, aProperties.getProperty(ERROR_PARAM1_KEY));
		} else if (errorParamCount == 2) {
			return MessageFormat.format(errorMessage, aProperties.getProperty(ERROR_PARAM1_KEY),
					aProperties.getProperty(ERROR_PARAM2_KEY));
		} else {
			return MessageFormat.format(errorMessage, aProperties.getProperty(ERROR_PARAM1_KEY),
					aProperties.getProperty(ERROR_PARAM2_KEY), aProperties.getProperty(ERROR_PARAM3_KEY));
		}
	}
}

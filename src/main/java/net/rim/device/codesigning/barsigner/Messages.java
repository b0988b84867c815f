package net.rim.device.codesigning.barsigner;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is an interface to the message resource bundle
 */
public class Messages {

	private static final String BUNDLE_NAME = "net.rim.device.codesigning.barsigner.BarSignerMessages"; //$NON-NLS-1$
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		// Prevent instantiation
	}

	/**
	 * Finds the localized string associated with the supplied key and returns the string provided.
	 * 
	 * @param aKey The key to be used to find the message
	 * @return The text in the resource file associated with the key
	 */
	public static String getString(String aKey) {
		String result;
		try {
			result = BUNDLE.getString(aKey);
		} catch (MissingResourceException ex) {
			result = '!' + aKey + '!';
		}
		return result;
	}

	/**
	 * Finds the localized string associated with the supplied key and returns the string provided or throws an
	 * exception if it cannot be found.
	 * 
	 * @param aKey The key to be used to find the message
	 * @return The text in the resource file associated with the key
	 * @throws MissingResourceException if the supplied key is not located in the .properties file
	 */
	public static String getRequiredString(String aKey) throws MissingResourceException {
		return BUNDLE.getString(aKey);
	}
}

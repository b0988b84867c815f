/*
 * Looks up message text by key in the KeyToolMessages resource bundle, which is loaded once during
 * class initialisation.
 */
package net.rim.device.codesigning.keytool;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class KeyToolMessageLookup {

    private static final String bundleName = "net.rim.device.codesigning.keytool.KeyToolMessages";
    /**
     * If the bundle can't be found, getBundle throws here and class initialisation fails.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

    private KeyToolMessageLookup()  { }
    
    public static String getMessage(String key) {
        String msg = null;
        try {
            msg = bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key returns the key wrapped in exclamation marks, e.g. "usage" becomes
            // "!usage!", so gaps show up in the output.
            msg = '!' + key + '!';
        }
        return msg;
    }
    
}

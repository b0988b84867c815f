package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The registration database: for each signer, the client id, service URL and algorithms saved on
 * registration. Entries are stored as "signerId.field" in a properties file in the data directory.
 */
public class DbFile
{
    private static final String[] FIELDS = { "clientID", "URL", "hashAlg", "sigAlg" };

    private boolean verbose;

    private File file;

    private Properties entries = new Properties();

    private boolean valid;

    public DbFile(String dir, String name)
    {
        this(false, dir, name);
    }

    /**
     * @param verbose whether to print progress
     * @param dir the data directory, or null for the local storage directory
     * @param name the database file name
     */
    public DbFile(boolean verbose, String dir, String name)
    {
        this.verbose = verbose;
        File base = (dir == null || dir.length() == 0) ? BarSigner.getLocalStorageDir() : new File(dir);
        file = new File(base, name);
        valid = true;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                entries.load(in);
            }
            catch (IOException | IllegalArgumentException e) {
                valid = false;
            }
        }
        if (verbose) {
            System.out.println(file + (valid ? "" : " (invalid)"));
        }
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isRegistered(String signerId)
    {
        return entries.getProperty(signerId + ".clientID") != null;
    }

    /**
     * Saves a signer's entry; a null value keeps the one stored.
     */
    public void saveEntry(String signerId, String clientId, String url, String hashAlg, String sigAlg)
        throws IOException
    {
        String[] values = { clientId, url, hashAlg, sigAlg };
        for (int i = 0; i < FIELDS.length; i++) {
            if (values[i] != null) {
                entries.setProperty(signerId + "." + FIELDS[i], values[i]);
            }
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            entries.store(out, ServerConnection.MANUAL_EDIT_WARNING);
        }
    }

    /**
     * @throws IllegalStateException if the signer has no such value
     */
    public String getEntryField(String field, String signerId)
    {
        String value = entries.getProperty(signerId + "." + field);
        if (value == null) {
            throw new IllegalStateException(Messages.getString("DbFile.1") + signerId + " (" + field + ")");
        }
        return value;
    }

    public void delete()
    {
        file.delete();
        entries.clear();
    }
}

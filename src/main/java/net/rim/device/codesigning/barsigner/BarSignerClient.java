/*
 * Builds requests to a remote signing service, sends them over a ServerConnection and checks the
 * Properties that come back. Each request method first opens a data-folder database (barsigner.db
 * or filesigner.db) to get the signer's URL and often its client ID. It then authenticates the
 * request by signing it with the EC private key from a CskFile, by computing an HMAC with a
 * BbidToken's key, or with both for the link request. Replies must carry Version 1, the expected
 * Response name and Confirm; otherwise getErrorMessage turns the server's error fields into the
 * IllegalStateException text. processSignatureResponse writes server-issued IDs into the caller's
 * manifest and returns a DER-wrapped signature.
 */
package net.rim.device.codesigning.barsigner;

import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;

import net.rim.device.codesigning.crypto.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Holds only constants and static methods, so no instance is ever needed. Every method builds its
 * own DbFile, CskFile and ServerConnection for each call, and no state is shared between calls.
 */
class BarSignerClient
{
    /**
     * Request protocol versions: key-signed BAR and certificate requests send 1, token requests
     * send 2 and signFile sends 3. The methods write these as literals rather than through the
     * constants, so editing a constant here does not change what any request carries.
     */
    public static final String PROTOCOL_VERSION_1 = "1";
    public static final String PROTOCOL_VERSION_3 = "3";
    /**
     * Request property names. Each one has a matching string literal in the setProperty calls
     * below, and those literals are what the requests actually use.
     */
    public static final String VERSION_KEY = "Version";
    public static final String COMMAND_KEY = "Command";
    public static final String SIGNER_ID_KEY = "SignerID";
    public static final String CLIENT_ID_KEY = "ClientID";
    public static final String MF_KEY = "MF";
    public static final String SF_KEY = "SF";
    public static final String DEV_CERT_KEY = "DevCert";
    public static final String HASH_KEY = "Hash";
    /**
     * Algorithm name handed to every HmacProperties that the token paths create.
     */
    public static final String HMAC_ALGORITHM = "HmacSHA256";
    public static final String PROTOCOL_VERSION_2 = "2";
    public static final String TOKEN_KEY = "Token";
    /**
     * When the database yields no URL, the token paths fall back to prefix + signer ID + suffix.
     * For a signer ID X the URL string is the prefix, then X, then the suffix, with no separators
     * added.
     */
    public static final String DEFAULT_URL_PREFIX = "https://signing.example/Websigner/servlet/";
    public static final String DEFAULT_URL_SUFFIX = "-Waterloo";
    /**
     * Certificate request command and reply field names. As with the public keys, the methods use
     * matching literals instead of these constants.
     */
    private static final String CERTIFICATE_REQUEST = "Certificate Request";
    private static final String CSR_KEY = "CSR";
    private static final String CERTIFICATE_KEY = "Certificate";
    private static final String CA_CERTIFICATE_KEY = "CACertificate";
    private static final String ROOT_CERTIFICATE_KEY = "RootCertificate";
    /**
     * Every reply parser accepts only Version 1 in the reply, whichever request version was sent.
     */
    public static final String RESPONSE_VERSION_1 = "1";
    public static final String RESPONSE_VERSION_KEY = "Version";
    public static final String SIGNER_DESCRIPTION_KEY = "SignerDescription";
    public static final String RESPONSE_KEY = "Response";
    /**
     * Error holds the server's own message text. ErrorCode and up to three ErrorParam values let
     * getErrorMessage substitute a localized text instead.
     */
    public static final String ERROR_KEY = "Error";
    public static final String ERROR_CODE_KEY = "ErrorCode";
    public static final String ERROR_PARAM1_KEY = "ErrorParam1";
    public static final String ERROR_PARAM2_KEY = "ErrorParam2";
    public static final String ERROR_PARAM3_KEY = "ErrorParam3";
    /**
     * A reply must carry Confirm, with any value, before its payload fields are read. If Confirm
     * is absent, the reply is treated as an error.
     */
    public static final String CONFIRM_KEY = "Confirm";
    /**
     * Manifest attribute names. processSignatureResponse reads each one from the reply under the
     * same name and writes it into the manifest under that name. Signature is the exception: it
     * becomes the returned value.
     */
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
     * Helper method for establishing a connection and making a request to send the file signature request to the server.
     *
     * @param mfContents          - The file contents of the MANIFEST.MF file
     * @param sfContents          - The file contents of the SIGNATURE.SF file
     * @param devCertContents     - The file contents of the DEVELOPER.CER file
     * @param dataDir             - Main BarSigner storage folder
     * @param token               - BBID Token
     * @param urlOverride         - Overridden URL for the BarSigner Web Service
     * @param signerType          - Signer ID
     * @param privateKeyFilename  - Filename of the Private Key File used for signing
     * @param password            - Password of the Private Key File
     * @param useToken            - If true, the request is authenticated with the BBID Token instead of the Private Key
     * @return                    - Returns the Package Author ID
     */
    public static String requestAuthorId(byte[] mfContents, byte[] sfContents, byte[] devCertContents, String dataDir, 
                                         BbidToken token, String urlOverride, String signerType, 
                                         String privateKeyFilename, String password, boolean useToken) throws NoSuchAlgorithmException, IOException
    {
        // Only the fixed key file name is accepted. The check runs before any file is opened, even
        // on the token path, which never reads a key file.
        if (!privateKeyFilename.equals("barsigner.csk")) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        } 
        else 
        {
            // Both paths need a valid database. The key path reads the client ID and URL from it;
            // the token path may store an override URL in it or read the URL from it.
            DbFile db = new DbFile(false, dataDir, "barsigner.db");
            if (!db.isValid()) 
            {
                throw new IllegalStateException(Messages.getString("Helper.30"));
            }

            Properties result;
            if (useToken) 
            {
                URL url;
                // An override URL is stored for this signer through saveEntry and then used for
                // this request.
                if (urlOverride != null) 
                {
                    db.saveEntry(signerType, null, urlOverride, null, null);
                    url = new URL(urlOverride);
                } 
                else 
                {
                    // With no override, an IllegalStateException thrown by getEntryField is
                    // caught, and the URL falls back to the default built from the signer ID.
                    try 
                    {
                        url = new URL(db.getEntryField("URL", signerType));
                    } 
                    catch (IllegalStateException e) 
                    {
                        url = new URL(DEFAULT_URL_PREFIX + signerType + DEFAULT_URL_SUFFIX);
                    }
                }

                // The token is checked only after the URL is resolved, so an override URL has
                // already been saved even when the token is then rejected.
                if (!token.isValid()) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.34"));
                }

                if (token.getHmacKey() == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.35"));
                }

                // Every property is set before computeHmac runs. Any new property must go above
                // that call so that it precedes the HMAC step.
                HmacProperties properties = new HmacProperties(HMAC_ALGORITHM, false);
                properties.setProperty("Version", "2");
                properties.setProperty("Command", "Signature Request");
                properties.setProperty("SignerID", signerType);
                // new String(byte[]) decodes the file bytes with the platform default charset, and
                // no Base64 step is applied on this path.
                properties.setProperty("MF", new String(mfContents));
                properties.setProperty("SF", new String(sfContents));
                properties.setProperty("DevCert", new String(devCertContents));
                properties.setProperty("Token", new String(token.getToken()));
                properties.computeHmac(token.getHmacKey());
                // One connection serves each request: the properties are sent, then the reply is
                // read back as Properties from the same connection.
                ServerConnection connection = new ServerConnection(false, url);
                connection.sendRequest(properties);
                result = connection.readResponse();
            } 
            else 
            {
                // On the key path the URL comes only from the database, with no override or
                // default fallback, and the stored client ID is added to the request.
                String clientId = db.getEntryField("clientID", signerType);
                URL url = new URL(db.getEntryField("URL", signerType));
                // The key file is opened only on this path. A file that fails isValid or yields no
                // private key stops the request before any connection is made.
                CskFile cskFile = new CskFile(false, dataDir, password, privateKeyFilename);
                if (!cskFile.isValid()) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.31"));
                }

                ECPrivateKey privateKey = cskFile.getPrivateKey();
                if (privateKey == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.32"));
                }

                // Version 1 marks a key-signed request. sign is called only after the last
                // setProperty, so new properties belong above it.
                SignedProperties signedProperties = new SignedProperties(false);
                signedProperties.setProperty("Version", "1");
                signedProperties.setProperty("Command", "Signature Request");
                signedProperties.setProperty("SignerID", signerType);
                signedProperties.setProperty("ClientID", clientId);
                signedProperties.setProperty("MF", new String(mfContents));
                signedProperties.setProperty("SF", new String(sfContents));
                signedProperties.setProperty("DevCert", new String(devCertContents));
                signedProperties.sign(privateKey);
                ServerConnection connection = new ServerConnection(false, url);
                connection.sendRequest(signedProperties);
                result = connection.readResponse();
            }

            // A Version 1 reply must name Signature Response and carry Confirm and
            // Package-Author-Id. Each missing field raises the server's error text, or a generic
            // message when the reply has no Error at all. For example, a reply with Confirm set
            // and Error set but no Package-Author-Id throws getErrorMessage(result).
            String version = result.getProperty("Version");
            if (version != null && version.equals("1")) 
            {
                String commandType = result.getProperty("Response");
                if (commandType == null) 
                {
                    String error = result.getProperty("Error");
                    if (error == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }

                    throw new IllegalStateException(getErrorMessage(result));
                }

                // A reply naming a different command is rejected even when it carries Confirm.
                if (!commandType.equals("Signature Response")) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.54"));
                }

                // Check for confirm string
                String confirm = result.getProperty("Confirm");
                if (confirm == null) 
                {
                    String error = result.getProperty("Error");
                    if (error == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }

                    throw new IllegalStateException(getErrorMessage(result));
                }

                // Check for authorId
                String authorId = result.getProperty("Package-Author-Id");
                if (authorId == null) 
                {
                    String error = result.getProperty("Error");
                    if (error == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }

                    throw new IllegalStateException(getErrorMessage(result));
                }

                // Only the author ID is returned; the reply's other fields are ignored here.
                return authorId;
            }

            // A reply with no Version, or with any version other than 1, lands here. When Error is
            // present it still raises the server's error text.
            String error = result.getProperty("Error");
            if (error == null) 
            {
                throw new IllegalStateException(Messages.getString("CsjFile.61"));
            }

            throw new IllegalStateException(getErrorMessage(result));
        }
    }

    /**
     * Helper method for establishing a connection and making a request to send the device and CA Certificates to the server.
     *
     * @param csrContents  - File contents of the CSR
     * @param verbose      - If -v is passed as an argument to barsigner, verbose will be enabled
     * @param dataDir      - Main BarSigner storage folder
     * @param signerType   - Signer ID
     * @param pkFilename   - Name of Private Key file
     * @param password     - Password of the Private Key file
     * @return             - Returns the User Device Certificate, CA Certificate and Root Certificate, or null if the response was an error
     */
    public static byte[][] requestCertificates(byte[] csrContents, boolean verbose, String dataDir, 
                                               String signerType, String pkFilename, String password) throws IOException, NoSuchAlgorithmException
    {
        // The verbose banner prints before any check runs, so it appears even when the request is
        // then rejected.
        if (verbose) 
        {
            System.out.println(Messages.getString("Helper.29"));
        }

        // The same fixed key file name rule as requestAuthorId applies. The database and key
        // checks below throw rather than return null, so only a reply that fails parsing produces
        // a null result.
        if (!pkFilename.equals("barsigner.csk")) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        } 
        else 
        {
            DbFile db = new DbFile(verbose, dataDir, "barsigner.db");
            if (!db.isValid()) 
            {
                throw new IllegalStateException(Messages.getString("Helper.30"));
            } 
            else 
            {
                String clientId = db.getEntryField("clientID", signerType);
                URL url = new URL(db.getEntryField("URL", signerType));
                CskFile cskFile = new CskFile(verbose, dataDir, pkFilename, password);
                cskFile = new CskFile(verbose, dataDir, password, pkFilename);
                if (!cskFile.isValid()) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.31"));
                } 
                else 
                {
                    ECPrivateKey privateKey = cskFile.getPrivateKey();
                    if (privateKey == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.32"));
                    } 
                    else 
                    {
                        // Signing happens before the verbose dump. The dump lists the five
                        // properties set above but not the signature itself.
                        SignedProperties signedProperties = new SignedProperties(verbose);
                        signedProperties.setProperty("Version", "1");
                        signedProperties.setProperty("ClientID", clientId);
                        signedProperties.setProperty("SignerID", signerType);
                        signedProperties.setProperty("Command", "Certificate Request");
                        signedProperties.setProperty("CSR", new String(csrContents));
                        signedProperties.sign(privateKey);
                        if (verbose) 
                        {
                            System.out.println(Messages.getString("CsjFile.43"));
                            System.out.println("Version = 1");
                            System.out.println("ClientID = " + clientId);
                            System.out.println("SignerID = " + signerType);
                            System.out.println("Command = Certificate Request");
                            System.out.println("CSR = ");
                            // The CSR is hex-dumped from the raw bytes, not from the string placed
                            // in the request.
                            HexDumper.dump(csrContents);
                        }

                        ServerConnection connection = new ServerConnection(verbose, url);
                        connection.sendRequest(signedProperties);
                        Properties result = connection.readResponse();
                        // certificates stays null when parseCertificates throws. The error text is
                        // printed and not rethrown, so callers must check for null.
                        byte[][] certificates = null;

                        try 
                        {
                            certificates = parseCertificates(verbose, result);
                        } 
                        catch (IllegalStateException e) 
                        {
                            System.out.println(Messages.getString("CsjFile.62") + getErrorMessage(result));
                        }

                        return certificates;
                    }
                }
            }
        }
    }

    /**
     * Helper method for establishing a connection and making a request to send the certificates to the server using a BBID Token.
     *
     * @param csrContents  - File contents of the CSR
     * @param verbose      - If -v is passed as an argument to barsigner, verbose will be enabled
     * @param dataDir      - Main BarSigner storage folder
     * @param signerType   - Signer ID
     * @param pkFilename   - Name of Private Key file (not used)
     * @param password     - Password of the Private Key file (not used)
     * @param token        - BBID Token
     * @param urlOverride  - Overridden URL for the BarSigner Web Service
     * @return             - Returns the User Device Certificate, CA Certificate and Root Certificate, or null if the response was an error
     */
    public static byte[][] requestCertificatesWithToken(byte[] csrContents, boolean verbose, String dataDir, String signerType, 
                                                        String pkFilename, String password, BbidToken token, String urlOverride) throws IOException, NoSuchAlgorithmException
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("Helper.29"));
        }

        // Unlike requestCertificates, no key file name check is made and no key file is opened;
        // the token's HMAC is the only authentication on this path.
        DbFile db = new DbFile(verbose, dataDir, "barsigner.db");
        if (!db.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        }

        URL url;
        // The URL is resolved exactly as in requestAuthorId's token path: an override is saved
        // first, otherwise the database URL is used, with the built default as fallback.
        if (urlOverride != null) 
        {
            db.saveEntry(signerType, null, urlOverride, null, null);
            url = new URL(urlOverride);
        } 
        else 
        {
            try 
            {
                url = new URL(db.getEntryField("URL", signerType));
            } 
            catch (IllegalStateException e) 
            {
                url = new URL(DEFAULT_URL_PREFIX + signerType + DEFAULT_URL_SUFFIX);
            }
        }

        // The token must be valid and must carry an HMAC key. Either failure throws before any
        // request is built.
        if (!token.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.34"));
        } 
        else if (token.getHmacKey() == null) 
        {
            throw new IllegalStateException(Messages.getString("Helper.35"));
        } 
        else 
        {
            // The HMAC is computed after the last property is set. The verbose dump that follows
            // prints the token string alongside the fields.
            HmacProperties hmacProperties = new HmacProperties(HMAC_ALGORITHM, verbose);
            hmacProperties.setProperty("Version", "2");
            hmacProperties.setProperty("SignerID", signerType);
            hmacProperties.setProperty("Command", "Certificate Request");
            hmacProperties.setProperty("CSR", new String(csrContents));
            hmacProperties.setProperty("Token", new String(token.getToken()));
            hmacProperties.computeHmac(token.getHmacKey());
            if (verbose) 
            {
                System.out.println(Messages.getString("CsjFile.43"));
                System.out.println("Version = 2");
                System.out.println("Command = Certificate Request");
                System.out.println("SignerID = " + signerType);
                System.out.println("Token = " + new String(token.getToken()));
                System.out.println("CSR = ");
                HexDumper.dump(csrContents);
            }

            ServerConnection connection = new ServerConnection(verbose, url);
            connection.sendRequest(hmacProperties);
            Properties result = connection.readResponse();
            // As in requestCertificates, a parse failure prints the error and returns null instead
            // of throwing.
            byte[][] certificates = null;

            try 
            {
                certificates = parseCertificates(verbose, result);
            } 
            catch (IllegalStateException e) 
            {
                System.out.println(Messages.getString("CsjFile.62") + getErrorMessage(result));
            }

            return certificates;
        }
    }

    /**
     * Checks a certificate reply and returns three Base64-decoded certificates: index 0 holds the
     * user device certificate, 1 the CA certificate and 2 the root certificate. Fields are read
     * and decoded in that order. Any missing field throws, so a partly filled array is never
     * returned.
     */
    public static byte[][] parseCertificates(boolean verbose, Properties result) 
    {
        byte[][] certificate = new byte[3][];
        String version = result.getProperty("Version");

        // Only reply Version 1 is parsed, and Response must be exactly Certificate Response.
        if (version != null && version.equals("1")) 
        {
            String commandType = result.getProperty("Response");
            if (commandType == null) 
            {
                String error = result.getProperty("Error");
                if (error == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            if (!commandType.equals("Certificate Response")) 
            {
                throw new IllegalStateException(Messages.getString("Helper.54"));
            }

            String confirm = result.getProperty("Confirm");
            if (confirm == null) 
            {
                String error = result.getProperty("Error");
                if (error == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            String userDeviceCertificate = result.getProperty("Certificate");
            if (userDeviceCertificate == null) 
            {
                String error = result.getProperty("Error");
                if (error == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            // Certificate values arrive as Base64 text and are decoded to raw bytes here, one
            // field at a time.
            certificate[0] = Base64Codec.decode(userDeviceCertificate.getBytes());
            String caCertificate = result.getProperty("CACertificate");
            if (caCertificate == null) 
            {
                String error = result.getProperty("Error");
                if (error == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            certificate[1] = Base64Codec.decode(caCertificate.getBytes());
            String rootCertificate = result.getProperty("RootCertificate");
            if (rootCertificate == null) 
            {
                String error = result.getProperty("Error");
                if (error == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            certificate[2] = Base64Codec.decode(rootCertificate.getBytes());
            return certificate;
        }

        // Replies that are not Version 1 raise the server's error text, or a generic message when
        // no Error is present.
        String error = result.getProperty("Error");
        if (error == null) 
        {
            throw new IllegalStateException(Messages.getString("CsjFile.61"));
        }
        throw new IllegalStateException(getErrorMessage(result));
    }

    /**
     * A null password is passed because the key file is only removed here. The confirmation
     * message prints once deleteFile returns.
     */
    public static void deleteCskKey(boolean verbose, String dataDir, String pkFilename) 
    {
        CskFile cskFile = new CskFile(verbose, dataDir, null, pkFilename);
        cskFile.deleteFile();
        System.out.println(Messages.getString("Helper.23"));
    }

    /**
     * When isValid returns false, the method creates the key file instead of failing and prints a
     * creation message. When it returns true, it only prints a confirmation.
     */
    public static void verifyCskFile(boolean verbose, String dataDir, String password, String pkFilename) throws IOException, NoSuchAlgorithmException 
    {
        CskFile cskFile = new CskFile(verbose, dataDir, password, pkFilename);
        if (cskFile.isValid()) 
        {
            System.out.println(Messages.getString("Helper.24"));
        } 
        else 
        {
            cskFile.createFile();
            System.out.println(Messages.getString("Helper.25"));
        }
    }

    /**
     * Builds the CsjFile from the given file name, URL and signer type. It returns silently when
     * the file's own signer type differs from the requested one, so the same file can be offered
     * for several signer types and only the matching one acts.
     */
    public static void registerSigner(boolean verbose, String dataDir, String password, String signerType, String csjFileName, String url) throws IOException, NoSuchAlgorithmException 
    {
        CsjFile csjFile = new CsjFile(verbose, dataDir, password, csjFileName, url, signerType);
        if (!signerType.equals(csjFile.getSignerType())) 
        {
            return;
        } 
        else if (!csjFile.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.26"));
        } 
        else 
        {
            // Registration needs a valid key file named after the signer type and opened with the
            // same password. For signer type ABC that file is ABC.csk.
            CskFile cskFile = new CskFile(verbose, dataDir, password, signerType + ".csk");
            if (!cskFile.isValid()) 
            {
                throw new IllegalStateException(Messages.getString("CsjFile.29"));
            } 
            else 
            {
                csjFile.register();
                System.out.println(Messages.getString("BarSigner.1") + Messages.getString("Helper.28"));
            }
        }
    }

    public static void requestCskLink(boolean verbose, String dataDir, String password, String csjFileName, String signerType, String pkFilename, BbidToken token) throws IOException, NoSuchAlgorithmException 
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("Helper.33"));
        }
        // The database supplies the client ID and URL. This path takes no override and builds no
        // default URL, so a missing entry fails through getEntryField.
        DbFile dbFile = new DbFile(verbose, dataDir, "barsigner.db");
        if (!dbFile.isValid()) {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        }

        if (!token.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.34"));
        } 
        else if (token.getHmacKey() == null) 
        {
            throw new IllegalStateException(Messages.getString("Helper.35"));
        } 
        else 
        {
            String clientId = dbFile.getEntryField("clientID", signerType);
            URL url = new URL(dbFile.getEntryField("URL", signerType));
            // The HMAC is computed before the key file is even opened. A bad token therefore fails
            // before any key work, while a bad key file fails only after the HMAC step.
            HmacProperties hmacProperties = new HmacProperties(HMAC_ALGORITHM, verbose);
            hmacProperties.setProperty("Version", "2");
            hmacProperties.setProperty("SignerID", signerType);
            hmacProperties.setProperty("ClientID", clientId);
            hmacProperties.setProperty("Command", "CSK Link Request");
            hmacProperties.setProperty("Token", new String(token.getToken()));
            hmacProperties.computeHmac(token.getHmacKey());
            if (verbose) 
            {
                System.out.println(Messages.getString("CsjFile.43"));
                System.out.println("Version = 2");
                System.out.println("Command = CSK Link Request");
                System.out.println("ClientID = " + clientId);
                System.out.println("SignerID = " + signerType);
                System.out.println("Token = " + new String(token.getToken()));
            }

            // The key file is checked after the HMAC step. A failure here still stops the method
            // before any connection is made.
            CskFile cskFile = new CskFile(verbose, dataDir, password, pkFilename);
            if (!cskFile.isValid()) 
            {
                throw new IllegalStateException(Messages.getString("Helper.31"));
            } 
            else 
            {
                ECPrivateKey privateKey = cskFile.getPrivateKey();
                if (privateKey == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.32"));
                } 
                else 
                {
                    // The HMAC-authenticated request is additionally signed with the CSK private key
                    SignedProperties signedProperties = new SignedProperties(hmacProperties, verbose);
                    signedProperties.sign(privateKey);
                    ServerConnection connection = new ServerConnection(verbose, url);
                    connection.sendRequest(signedProperties);
                    Properties result = connection.readResponse();
                    // A successful reply has Version 1, Response CSK Link Response and Confirm.
                    // Nothing is returned; only a success message is printed.
                    String version = result.getProperty("Version");
                    if (version != null && version.equals("1")) 
                    {
                        String commandType = result.getProperty("Response");
                        if (commandType == null) 
                        {
                            String error = result.getProperty("Error");

                            if (error == null) 
                            {
                                throw new IllegalStateException(Messages.getString("Helper.51"));
                            }

                            throw new IllegalStateException(getErrorMessage(result));
                        }

                        if (!commandType.equals("CSK Link Response")) 
                        {
                            throw new IllegalStateException(Messages.getString("Helper.54"));
                        }

                        String confirm = result.getProperty("Confirm");
                        if (confirm == null) 
                        {
                            String error = result.getProperty("Error");
                            if (error == null) 
                            {
                                throw new IllegalStateException(Messages.getString("Helper.51"));
                            }

                            throw new IllegalStateException(getErrorMessage(result));
                        }

                        System.out.println(Messages.getString("BarSigner.1") + Messages.getString("Helper.36"));
                    } 
                    else 
                    {
                        String error = result.getProperty("Error");
                        if (error == null) 
                        {
                            throw new IllegalStateException(Messages.getString("CsjFile.61"));
                        }
                        throw new IllegalStateException(getErrorMessage(result));
                    }
                }
            }
        }
    }

    /**
     * Token-authenticated BAR signing. It resolves the URL like the other token paths and sends
     * the manifest, SF and developer certificate as Base64 text. The reply goes to
     * processSignatureResponse, which updates the manifest and returns the DER signature.
     */
    public static byte[] signBarWithToken(boolean verbose, String dataDir, String password, String pkFilename, IManifest manifest, 
                                          String signerType, byte[] sfContents, byte[] devCertContents, BbidToken token, 
                                          String urlOverride) throws IOException, NoSuchAlgorithmException 
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("Helper.29"));
        }

        DbFile dbFile = new DbFile(verbose, dataDir, "barsigner.db");
        if (!dbFile.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        }

        URL url;
        if (urlOverride != null) 
        {
            dbFile.saveEntry(signerType, null, urlOverride, null, null);
            url = new URL(urlOverride);
        } 
        else 
        {
            try 
            {
                url = new URL(dbFile.getEntryField("URL", signerType));
            } 
            catch (IllegalStateException e) 
            {
                url = new URL(DEFAULT_URL_PREFIX + signerType + DEFAULT_URL_SUFFIX);
            }
        }

        if (!token.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.34"));
        }
        if (token.getHmacKey() == null) 
        {
            throw new IllegalStateException(Messages.getString("Helper.35"));
        }

        // The manifest is written into memory as UTF-8. flush moves the writer's buffered
        // characters into the byte stream before toByteArray reads it; without it, the tail of the
        // manifest could be missing.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        manifest.write(writer);
        writer.flush();
        // Example: a manifest serialized as A: 1 LF B: 2 LF becomes A: 1 CR LF B: 2 CR LF before
        // encoding, two bytes longer.
        byte[] mfPayload = Base64Codec.encode(toCrLf(stream.toByteArray()));
        // SF and certificate bytes are encoded as given, without any line-ending conversion.
        byte[] sfPayload = Base64Codec.encode(sfContents);
        byte[] devCertPayload = Base64Codec.encode(devCertContents);
        HmacProperties hmacProperties = new HmacProperties(HMAC_ALGORITHM, verbose);
        hmacProperties.setProperty("Version", "2");
        hmacProperties.setProperty("Command", "Signature Request");
        hmacProperties.setProperty("SignerID", signerType);
        hmacProperties.setProperty("MF", new String(mfPayload));
        hmacProperties.setProperty("SF", new String(sfPayload));
        hmacProperties.setProperty("DevCert", new String(devCertPayload));
        hmacProperties.setProperty("Token", new String(token.getToken()));
        // The HMAC covers a request built from the seven properties above. Any new property must
        // be set before this call.
        hmacProperties.computeHmac(token.getHmacKey());
        if (verbose) 
        {
            System.out.println(Messages.getString("CsjFile.43"));
            System.out.println("Version = 2");
            System.out.println("Command = Signature Request");
            System.out.println("SignerID = " + signerType);
            System.out.println("Token = " + new String(token.getToken()));
            System.out.println("MF = ");
            HexDumper.dump(mfPayload);
            System.out.println("SF = ");
            HexDumper.dump(sfPayload);
            System.out.println("DevCert = ");
            HexDumper.dump(devCertPayload);
        }

        ServerConnection connection = new ServerConnection(verbose, url);
        connection.sendRequest(hmacProperties);
        // devCertPayload, the Base64 form, is what processSignatureResponse receives as its
        // devCertContents argument.
        return processSignatureResponse(verbose, dataDir, password, manifest, signerType, sfContents, devCertPayload, connection.readResponse());
    }

    /**
     * Key-signed BAR signing. It needs the fixed key file name, a valid database entry for the
     * client ID and URL, and a key file that opens with password. keyStorePath is read only to
     * choose a hint message when the key file is invalid.
     */
    public static byte[] signBar(boolean verbose, String dataDir, String password, String pkFilename, IManifest manifest, 
                                 String signerType, byte[] sfContents, byte[] devCertContents, String keyStorePath) throws IOException, NoSuchAlgorithmException 
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("Helper.29"));
        }

        if (!pkFilename.equals("barsigner.csk")) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        }

        DbFile dbFile = new DbFile(verbose, dataDir, "barsigner.db");
        if (!dbFile.isValid()) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        }

        String clientId = dbFile.getEntryField("clientID", signerType);
        URL url = new URL(dbFile.getEntryField("URL", signerType));
        CskFile cskFile = new CskFile(verbose, dataDir, password, pkFilename);
        if (!cskFile.isValid()) 
        {
            // Hint at the expected key location depending on the platform's storage folder
            if (keyStorePath.contains("Application Data")) 
            {
                // The tests run in order, so a path containing Application Data is matched before
                // the AppData and Library tests are tried.
                System.out.println(Messages.getString("Helper.39"));
            } 
            else if (keyStorePath.contains("AppData")) 
            {
                System.out.println(Messages.getString("Helper.40"));
            } 
            else if (keyStorePath.contains("Library")) 
            {
                System.out.println(Messages.getString("Helper.41"));
            } 
            else 
            {
                System.out.println(Messages.getString("Helper.42"));
            }
            // The hint is only printed; the method still fails with the key file error.
            throw new IllegalStateException(Messages.getString("Helper.31"));
        }

        ECPrivateKey privateKey = cskFile.getPrivateKey();
        if (privateKey == null) 
        {
            throw new IllegalStateException(Messages.getString("Helper.32"));
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        manifest.write(writer);
        writer.flush();
        // The payload is built the same way as in signBarWithToken, so both paths send identical
        // MF, SF and DevCert text.
        byte[] mfPayload = Base64Codec.encode(toCrLf(stream.toByteArray()));
        byte[] sfPayload = Base64Codec.encode(sfContents);
        byte[] devCertPayload = Base64Codec.encode(devCertContents);
        SignedProperties signedProperties = new SignedProperties(verbose);
        signedProperties.setProperty("Version", "1");
        signedProperties.setProperty("Command", "Signature Request");
        signedProperties.setProperty("SignerID", signerType);
        signedProperties.setProperty("ClientID", clientId);
        signedProperties.setProperty("MF", new String(mfPayload));
        signedProperties.setProperty("SF", new String(sfPayload));
        signedProperties.setProperty("DevCert", new String(devCertPayload));
        // Signing happens after all seven properties are set, and the verbose dump comes
        // afterwards.
        signedProperties.sign(privateKey);
        if (verbose) 
        {
            System.out.println(Messages.getString("CsjFile.43"));
            System.out.println("Version = 1");
            System.out.println("Command = Signature Request");
            System.out.println("SignerID = " + signerType);
            System.out.println("ClientID = " + clientId);
            System.out.println("MF = ");
            HexDumper.dump(mfPayload);
            System.out.println("SF = ");
            HexDumper.dump(sfPayload);
            System.out.println("DevCert = ");
            HexDumper.dump(devCertPayload);
        }

        ServerConnection connection = new ServerConnection(verbose, url);
        connection.sendRequest(signedProperties);
        return processSignatureResponse(verbose, dataDir, password, manifest, signerType, sfContents, devCertPayload, connection.readResponse());
    }

    /**
     * Validates a BAR signing reply, copies the server-issued values into the manifest and returns
     * the signature rewrapped as DER. Every required field is checked before the manifest is
     * touched, so a rejected reply leaves the manifest unchanged. Which fields are required
     * depends on the manifest's package type.
     */
    public static byte[] processSignatureResponse(boolean verbose, String dataDir, String password, IManifest manifest, 
                                                  String signerType, byte[] sfContents, byte[] devCertContents, 
                                                  Properties result) throws IOException, NoSuchAlgorithmException 
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("CsjFile.55"));
            System.out.println("Version = " + result.getProperty("Version"));
            System.out.println("Response = " + result.getProperty("Response"));
            System.out.println("Confirm = " + result.getProperty("Confirm"));
            // Error is printed through getErrorMessage even on success. With neither ErrorCode nor
            // Error in the reply, this line shows null.
            System.out.println("Error = " + getErrorMessage(result));
            System.out.println("]");
        }

        String version = result.getProperty("Version");
        if (version != null && version.equals("1")) 
        {
            String commandType = result.getProperty("Response");
            if (commandType == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            if (!commandType.equals("Signature Response")) 
            {
                throw new IllegalStateException(Messages.getString("Helper.54"));
            }
            if (result.getProperty("Confirm") == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }

            // These flags decide which fields are required below. Every type needs the author,
            // package and version IDs plus Signature. Applications also need Application-Id and
            // Application-Version-Id. Debug tokens need Package-Issue-Date, Package-Version and
            // Debug-Token-Expiry-Date. A null package type makes both type flags false.
            boolean isVersion12OrLater = manifest.getVersion().isGreaterThanOrEqualTo(new Version(1, 2));
            boolean isApplication = manifest.getPackageType() != null && manifest.getPackageType().equals(PackageType.APPLICATION);
            boolean isDebugToken = manifest.getPackageType() != null && manifest.getPackageType().equals(PackageType.DEBUG_TOKEN);

            String authorId = result.getProperty("Package-Author-Id");
            if (authorId == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            if (verbose) 
            {
                System.out.println(Messages.getString("CsjFile.50") + "Package-Author-Id" + " = ");
                HexDumper.dump(authorId.getBytes());
            }

            String packageId = result.getProperty("Package-Id");
            if (packageId == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            if (verbose) 
            {
                System.out.println(Messages.getString("CsjFile.50") + "Package-Id" + " = ");
                HexDumper.dump(packageId.getBytes());
            }

            String packageVersionId = result.getProperty("Package-Version-Id");
            if (packageVersionId == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            if (verbose) 
            {
                System.out.println(Messages.getString("CsjFile.50") + "Package-Version-Id" + " = ");
                HexDumper.dump(packageVersionId.getBytes());
            }

            String issueDate = result.getProperty("Package-Issue-Date");
            // The issue date is mandatory only for debug tokens. For other types it is taken when
            // present and otherwise skipped.
            if (isDebugToken && issueDate == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }
            if (issueDate != null && verbose) 
            {
                System.out.println("Package-Issue-Date = ");
                HexDumper.dump(issueDate.getBytes());
            }

            // These stay null unless the package is an application, and they are written to the
            // manifest only in that same case.
            String applicationId = null;
            String applicationVersionId = null;
            if (isApplication) 
            {
                applicationId = result.getProperty("Application-Id");
                if (applicationId == null) 
                {
                    if (result.getProperty("Error") == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }
                    throw new IllegalStateException(getErrorMessage(result));
                }
                if (verbose) 
                {
                    System.out.println(Messages.getString("CsjFile.50") + "Application-Id" + " = ");
                    HexDumper.dump(applicationId.getBytes());
                }
                applicationVersionId = result.getProperty("Application-Version-Id");
                if (applicationVersionId == null) 
                {
                    if (result.getProperty("Error") == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }
                    throw new IllegalStateException(getErrorMessage(result));
                }
                if (verbose) 
                {
                    System.out.println(Messages.getString("CsjFile.50") + "Application-Version-Id" + " = ");
                    HexDumper.dump(applicationVersionId.getBytes());
                }
            }

            String packageVersion = null;
            String expiryDate = null;
            String systemActions = null;
            if (isDebugToken) 
            {
                packageVersion = result.getProperty("Package-Version");
                if (packageVersion == null) 
                {
                    if (result.getProperty("Error") == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }
                    throw new IllegalStateException(getErrorMessage(result));
                }
                if (verbose) 
                {
                    System.out.println("Package-Version = ");
                    HexDumper.dump(packageVersion.getBytes());
                }
                expiryDate = result.getProperty("Debug-Token-Expiry-Date");
                if (expiryDate == null) 
                {
                    if (result.getProperty("Error") == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.51"));
                    }
                    throw new IllegalStateException(getErrorMessage(result));
                }
                if (verbose) 
                {
                    System.out.println("Debug-Token-Expiry-Date = ");
                    HexDumper.dump(expiryDate.getBytes());
                }
                // System actions are optional even for debug tokens. When they are absent, any
                // existing attribute is later removed from the Debug-Token section.
                systemActions = result.getProperty("Debug-Token-System-Actions");
                if (verbose && systemActions != null) 
                {
                    System.out.println("Debug-Token-System-Actions = ");
                    HexDumper.dump(systemActions.getBytes());
                }
            }

            // Signature is required for every package type and is the last field checked before
            // the manifest is modified.
            String signature = result.getProperty("Signature");
            if (signature == null) 
            {
                if (result.getProperty("Error") == null) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.51"));
                }
                throw new IllegalStateException(getErrorMessage(result));
            }

            // Each attribute is updated in place when present and appended otherwise. Signing the
            // same manifest twice therefore replaces the earlier values rather than adding
            // duplicates.
            ISection packageSection = manifest.getSection("Package");
            if (packageSection.containsAttribute("Package-Author-Id")) 
            {
                packageSection.setAttributeValue("Package-Author-Id", authorId);
            } 
            else 
            {
                packageSection.addAttribute(new Attribute("Package-Author-Id", authorId));
            }
            if (packageSection.containsAttribute("Package-Id")) 
            {
                packageSection.setAttributeValue("Package-Id", packageId);
            } 
            else 
            {
                packageSection.addAttribute(new Attribute("Package-Id", packageId));
            }
            if (packageSection.containsAttribute("Package-Version-Id")) 
            {
                packageSection.setAttributeValue("Package-Version-Id", packageVersionId);
            } 
            else 
            {
                packageSection.addAttribute(new Attribute("Package-Version-Id", packageVersionId));
            }
            // The issue date is written, when present, for manifests at version 1.2 or later,
            // whatever the package type.
            if (isVersion12OrLater && issueDate != null) 
            {
                if (packageSection.containsAttribute("Package-Issue-Date")) 
                {
                    packageSection.setAttributeValue("Package-Issue-Date", issueDate);
                } 
                else 
                {
                    packageSection.addAttribute(new Attribute("Package-Issue-Date", issueDate));
                }
            }
            if (isApplication) 
            {
                // The Application section is looked up only for application packages.
                ISection applicationSection = manifest.getSection("Application");
                if (applicationSection.containsAttribute("Application-Id")) 
                {
                    applicationSection.setAttributeValue("Application-Id", applicationId);
                } 
                else 
                {
                    applicationSection.addAttribute(new Attribute("Application-Id", applicationId));
                }
                if (applicationSection.containsAttribute("Application-Version-Id")) 
                {
                    applicationSection.setAttributeValue("Application-Version-Id", applicationVersionId);
                } 
                else 
                {
                    applicationSection.addAttribute(new Attribute("Application-Version-Id", applicationVersionId));
                }
            }
            if (isDebugToken) 
            {
                if (packageVersion != null) 
                {
                    if (packageSection.containsAttribute("Package-Version")) 
                    {
                        packageSection.setAttributeValue("Package-Version", packageVersion);
                    } 
                    else 
                    {
                        packageSection.addAttribute(new Attribute("Package-Version", packageVersion));
                    }
                }
                // For debug tokens the expiry date is always set. System actions are set, or
                // removed when the reply omitted them, so the section matches the latest reply.
                ISection debugTokenSection = manifest.getSection("Debug-Token");
                if (debugTokenSection.containsAttribute("Debug-Token-Expiry-Date")) 
                {
                    debugTokenSection.setAttributeValue("Debug-Token-Expiry-Date", expiryDate);
                } 
                else 
                {
                    debugTokenSection.addAttribute(new Attribute("Debug-Token-Expiry-Date", expiryDate));
                }
                if (systemActions == null) 
                {
                    debugTokenSection.removeAttribute("Debug-Token-System-Actions");
                } 
                else if (debugTokenSection.containsAttribute("Debug-Token-System-Actions")) 
                {
                    debugTokenSection.setAttributeValue("Debug-Token-System-Actions", systemActions);
                } 
                else 
                {
                    debugTokenSection.addAttribute(new Attribute("Debug-Token-System-Actions", systemActions));
                }
            }

            // The verbose dump reads Signature from the reply a second time; it is the same value
            // checked above.
            if (verbose) 
            {
                System.out.println(Messages.getString("CsjFile.50") + "Signature" + " = ");
                HexDumper.dump(result.getProperty("Signature").getBytes());
            }

            // The decoded signature is split into two equal halves, and each half follows its own
            // copy of the integer header.
            byte[] sig = Base64Codec.decode(signature.getBytes());
            if (verbose) 
            {
                System.out.println(Messages.getString("Helper.94"));
                HexDumper.dump(sig);
            }

            // Wrap the raw r||s signature halves into a DER SEQUENCE of two INTEGERs
            byte[] sequenceHeader = {48, -127, -120};
            // Worked layout for a decoded sig of 132 bytes: derSignature gets 3 + 2 + 2 + 132 =
            // 139 bytes. The sequence header fills 0 to 2 and the first integer header 3 to 4. The
            // first 66 signature bytes fill 5 to 70, the second integer header 71 to 72 and the
            // last 66 bytes 73 to 138.
            byte[] integerHeader = {2, 66};
            byte[] derSignature = new byte[sequenceHeader.length + integerHeader.length + integerHeader.length + sig.length];
            System.arraycopy(sequenceHeader, 0, derSignature, 0, sequenceHeader.length);
            System.arraycopy(integerHeader, 0, derSignature, sequenceHeader.length, integerHeader.length);
            System.arraycopy(sig, 0, derSignature, sequenceHeader.length + integerHeader.length, sig.length / 2);
            System.arraycopy(integerHeader, 0, derSignature, sequenceHeader.length + integerHeader.length + sig.length / 2, integerHeader.length);
            System.arraycopy(sig, sig.length / 2, derSignature, sequenceHeader.length + integerHeader.length + sig.length / 2 + integerHeader.length, 
                             sig.length / 2);
            if (verbose) 
            {
                System.out.println(Messages.getString("Helper.95"));
                HexDumper.dump(derSignature);
            }
            // This path returns the DER form, whereas signFile returns the raw decoded bytes.
            return derSignature;
        }

        // A reply that is not Version 1 raises the server's error text, or a generic message when
        // Error is missing.
        if (result.getProperty("Error") == null) 
        {
            throw new IllegalStateException(Messages.getString("CsjFile.61"));
        }
        throw new IllegalStateException(getErrorMessage(result));
    }

    /**
     * Hash-signing counterpart that uses the filesigner key file and database instead of the
     * barsigner ones. It sends a Version 3 request carrying only the Base64 hash and returns the
     * server's signature decoded but not rewrapped.
     */
    public static byte[] signFile(boolean verbose, String dataDir, String password, String pkFilename, 
                                  String signerType, byte[] hash) throws IOException, NoSuchAlgorithmException 
    {
        if (verbose) 
        {
            System.out.println(Messages.getString("Helper.29"));
        }

        // Only filesigner.csk is accepted here, so barsigner.csk is rejected on this path.
        if (!pkFilename.equals("filesigner.csk")) 
        {
            throw new IllegalStateException(Messages.getString("Helper.30"));
        } 
        else 
        {
            DbFile dbFile = new DbFile(verbose, dataDir, "filesigner.db");
            if (!dbFile.isValid()) 
            {
                throw new IllegalStateException(Messages.getString("Helper.30"));
            } 
            else 
            {
                String clientId = dbFile.getEntryField("clientID", signerType);
                URL url = new URL(dbFile.getEntryField("URL", signerType));
                CskFile cskFile = new CskFile(verbose, dataDir, password, pkFilename);
                if (!cskFile.isValid()) 
                {
                    throw new IllegalStateException(Messages.getString("Helper.31"));
                } 
                else 
                {
                    ECPrivateKey privateKey = cskFile.getPrivateKey();
                    if (privateKey == null) 
                    {
                        throw new IllegalStateException(Messages.getString("Helper.32"));
                    } 
                    else 
                    {
                        // The method hashes nothing itself: the bytes in hash are Base64-encoded
                        // and sent as they are.
                        byte[] payload = Base64Codec.encode(hash);
                        SignedProperties signedProperties = new SignedProperties(verbose);
                        signedProperties.setProperty("Version", "3");
                        signedProperties.setProperty("Command", "Signature Request");
                        signedProperties.setProperty("SignerID", signerType);
                        signedProperties.setProperty("ClientID", clientId);
                        signedProperties.setProperty("Hash", new String(payload));
                        signedProperties.sign(privateKey);
                        if (verbose) 
                        {
                            System.out.println(Messages.getString("CsjFile.43"));
                            System.out.println("Version = 3");
                            System.out.println("Command = Signature Request");
                            System.out.println("SignerID = " + signerType);
                            System.out.println("ClientID = " + clientId);
                            System.out.println("Hash = ");
                            HexDumper.dump(payload);
                        }

                        ServerConnection connection = new ServerConnection(verbose, url);
                        connection.sendRequest(signedProperties);
                        Properties result = connection.readResponse();
                        if (verbose) 
                        {
                            System.out.println(Messages.getString("CsjFile.55"));
                            System.out.println("Version = " + result.getProperty("Version"));
                            // This dump also shows SignerDescription, which is printed but not
                            // read anywhere else.
                            System.out.println("SignerDescription = " + result.getProperty("SignerDescription"));
                            System.out.println("Response = " + result.getProperty("Response"));
                            System.out.println("Confirm = " + result.getProperty("Confirm"));
                            System.out.println("Error = " + getErrorMessage(result));
                            System.out.println("]");
                        }

                        // The same chain applies as for BAR replies: Version 1, Response Signature
                        // Response, Confirm, and then Signature; each missing field throws.
                        String version = result.getProperty("Version");
                        if (version != null && version.equals("1")) 
                        {
                            String commandType = result.getProperty("Response");
                            if (commandType == null) 
                            {
                                String error = result.getProperty("Error");
                                if (error == null) 
                                {
                                    throw new IllegalStateException(Messages.getString("Helper.51"));
                                }

                                throw new IllegalStateException(getErrorMessage(result));
                            }

                            if (!commandType.equals("Signature Response")) 
                            {
                                throw new IllegalStateException(Messages.getString("Helper.54"));
                            }

                            String confirm = result.getProperty("Confirm");
                            if (confirm == null) 
                            {
                                String error = result.getProperty("Error");
                                if (error == null) 
                                {
                                    throw new IllegalStateException(Messages.getString("Helper.51"));
                                }

                                throw new IllegalStateException(getErrorMessage(result));
                            }

                            String signature = result.getProperty("Signature");
                            if (signature == null) 
                            {
                                String error = result.getProperty("Error");
                                if (error == null) 
                                {
                                    throw new IllegalStateException(Messages.getString("Helper.51"));
                                }

                                throw new IllegalStateException(getErrorMessage(result));
                            } 
                            else 
                            {
                                if (verbose) 
                                {
                                    System.out.println(Messages.getString("CsjFile.50") + "Signature" + " = ");
                                    HexDumper.dump(result.getProperty("Signature").getBytes());
                                }

                                // The decoded bytes are returned directly, with no DER wrapping
                                // applied.
                                byte[] sig = Base64Codec.decode(signature.getBytes());
                                if (verbose) 
                                {
                                    System.out.println(Messages.getString("Helper.94"));
                                    HexDumper.dump(sig);
                                }

                                return sig;
                            }
                        } 
                        else 
                        {
                            String error = result.getProperty("Error");
                            if (error == null) 
                            {
                                throw new IllegalStateException(Messages.getString("CsjFile.61"));
                            } 
                            else 
                            {
                                throw new IllegalStateException(getErrorMessage(result));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a readable error message from the server response, using the localized text for the error code when available.
     */
    private static String getErrorMessage(Properties result) 
    {
        // Without an ErrorCode the raw Error text is returned. That is null when the reply carries
        // neither field.
        String errorCode = result.getProperty("ErrorCode");
        if (errorCode == null)
        {
            return result.getProperty("Error");
        } else 
        {
            String defaultMessage;
            try 
            {
                // The localized text is looked up under Websigner. followed by the code; for
                // ErrorCode 17 the key is Websigner.17. If no such text exists, the raw Error is
                // returned instead.
                defaultMessage = Messages.getRequiredString("Websigner." + errorCode);
            } 
            catch (MissingResourceException e) 
            {
                return result.getProperty("Error");
            }

            // Placeholders are counted by splitting on opening braces. File {0} in {1} splits into
            // three pieces, giving count 2 and two parameters. split drops trailing empty pieces,
            // so a text ending in a brace counts one fewer, while a leading brace still counts.
            int count = defaultMessage.split("\\{").length - 1;
            if (count == 0) 
            {
                return defaultMessage;
            } 
            else if (count == 1) 
            {
                return MessageFormat.format(defaultMessage, result.getProperty("ErrorParam1"));
            } 
            else 
            {
                // A count of three or more passes ErrorParam1 to ErrorParam3; any parameter
                // missing from the reply is passed as null.
                return count == 2 ? MessageFormat.format(defaultMessage, result.getProperty("ErrorParam1"), result.getProperty("ErrorParam2")) : MessageFormat.format(defaultMessage, result.getProperty("ErrorParam1"), result.getProperty("ErrorParam2"), result.getProperty("ErrorParam3"));
            }
        }
    }

    /**
     * Converts bare LF line endings to CRLF.
     */
    private static byte[] toCrLf(byte[] contents) 
    {
        // Works in two passes. The first counts LF bytes not already preceded by CR, so the output
        // can be sized exactly. The second copies the input, inserting a CR before each counted
        // LF.
        int count = 0;

        int i;
        for(i = 0; i < contents.length; ++i) 
        {
            // An LF at index 0 has no predecessor and is always counted. The test looks at the
            // input byte before, so an existing CR LF pair is left alone.
            if (contents[i] == 10 && (i == 0 || contents[i - 1] != 13)) 
            {
                ++count;
            }
        }

        // Example: a LF b CR LF c (six bytes) gives count 1 and the seven-byte output a CR LF b CR
        // LF c.
        byte[] output = new byte[contents.length + count];
        i = 0;

        for(int j = 0; j < contents.length; ++j) 
        {
            // This condition must match the counting loop exactly. If the two differed, output
            // would overflow or end with unwritten zero bytes.
            if (contents[j] == 10 && (j == 0 || contents[j - 1] != 13)) 
            {
                output[i++] = 13;
            }

            output[i++] = contents[j];
        }

        // An empty input yields an empty array, and input without LF comes back as an unchanged
        // copy.
        return output;
    }

}

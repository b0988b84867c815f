/*
 * Registers a signer with a remote signing server, using a key-value config file plus local
 * key-store and database files found in one directory. The constructor loads and checks the
 * config, derives a key from the passphrase with PBKDF2 over SHA-512, and refuses to continue if
 * the matching database is invalid or already holds this signer ID. register() then loads the
 * private key from the matching csk file and builds a raw 133-byte point from the key's public
 * coordinates. It encrypts and encodes that point, adds an HMAC and a signature, sends the request
 * and checks the response. Only after the server confirms does it store the signer's entry in the
 * database.
 */
package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import net.rim.device.codesigning.crypto.ByteEncoder;
import net.rim.device.codesigning.crypto.SymmetricCipher;
import net.rim.device.codesigning.crypto.SymmetricKey;

/**
 * Its fields are set by the constructor and loadConfig and are then only read by register and
 * processResponse, so one instance serves a single registration attempt.
 */
public class CsjFile
{
   //////////////
   // Constants//
   //////////////
   public static final String VERSION_2 = "2";
   /**
    * These two values are compared against the Version entry of the csj file, not against the type
    * argument. They select between the barsigner and filesigner csk and db file names.
    */
   public static final String BARSIGNER_TYPE = "0";
   public static final String FILESIGNER_TYPE = "1";
   public static final String CONFIG_VERSION_KEY = "Version";
   public static final String SIGNER_ID_KEY = "SignerID";
   public static final String CLIENT_ID_KEY = "ClientID";
   public static final String URL_KEY = "URL";
   public static final String COMPANY_KEY = "Company";
   public static final String HASH_ALG_KEY = "HashAlg";
   public static final String SIG_ALG_KEY = "SigAlg";
   
   /**
    * Keys and values written into the outgoing register request. The request version key is the
    * same string as the config version key, but it lives in a separate properties object.
    */
   public static final String REQUEST_VERSION_VALUE = "1";
   public static final String REQUEST_VERSION_KEY = "Version";
   public static final String COMMAND_KEY = "Command";
   public static final String REQUEST_SIGNER_ID_KEY = "SignerID";
   public static final String REQUEST_CLIENT_ID_KEY = "ClientID";
   public static final String PUBLIC_KEY_KEY = "PublicKey";
   public static final String HMAC_KEY = "HMAC";
   public static final String SIGNATURE_KEY = "Signature";
   
   /**
    * Keys read from the server's reply in processResponse. Only RESPONSE_VERSION_VALUE is required
    * to match exactly.
    */
   public static final String RESPONSE_VERSION_VALUE = "1";
   public static final String RESPONSE_VERSION_KEY = "Version";
   public static final String RESPONSE_KEY = "Response";
   public static final String ERROR_KEY = "Error";
   public static final String CONFIRM_KEY = "Confirm";
   
   public static final boolean DEBUG = false;
  
   /**
    * Curve domain parameters, parsed from hex by parseHex each time register runs. The order and
    * cofactor complete the ECParameterSpec.
    */
   private static final String CURVE_PRIME_HEX = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
   private static final String CURVE_A_HEX = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";
   private static final String CURVE_B_HEX = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";
   private static final String GENERATOR_X_HEX = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";
   private static final String GENERATOR_Y_HEX = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";
   private static final String CURVE_ORDER_HEX = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";
   private static final int COFACTOR = 1;
   /**
    * Passed as the length argument to Pbkdf2.deriveKey when the passphrase key is derived.
    */
   private static final int KEY_LENGTH = 128;
   
   //////////////
   // Fields   //
   //////////////
   
   //directory of the csk and db files
   private String directory;
   
   //password to unlock the csk file
   private String password;
   
   //passphrase from which the encryption and HMAC key is derived
   private String passphrase;
   
   //full path of the csj file 
   private String configPath;
   
   //key derived from the passphrase with SHA-512
   private byte[] passphraseHash;
   
   //Fields from the csj file
   private String signerId;
   private String clientId;
   private String hashAlg;
   private String sigAlg;
   private String url;
   private String company;
   private String version;
   
   private boolean verbose;
   
   /**
    * Same as the full constructor with verbose output turned off.
    */
   public CsjFile(String directory,
                  String password,
                  String passphrase,
                  String configPath,
                  String type) throws NoSuchAlgorithmException
   {
      this(false, directory, password, passphrase, configPath, type);
   }
   
   /**
    * Loading happens here, so every check that can fail does so at construction time, before
    * register can be called. Construction throws IllegalStateException if the config is unusable,
    * if the type does not match, if the database is invalid or if the signer is already
    * registered.
    */
   public CsjFile(boolean verbose,
                  String directory,
                  String password,
                  String passphrase,
                  String configPath,
                  String type) throws NoSuchAlgorithmException
   {
      this.verbose = verbose;
      this.directory = directory;
      this.password = password;
      this.passphrase = passphrase;
      this.configPath = configPath;
      // There is an empty salt and a single iteration, so the same passphrase always yields the
      // same bytes. That key is later used both as the AES key and as the HMAC key.
      Pbkdf2 deriver = new Pbkdf2(MessageDigest.getInstance("SHA-512"));
      passphraseHash = deriver.deriveKey(passphrase, new byte[0], 1, KEY_LENGTH);
      if (verbose & DEBUG)
      {
         System.out.println(Messages.getString ("CsjFile.25"));
         HexDumper.dump(passphraseHash);
      }
      // This must run before the checks below, because version and signerId stay null until it has
      // read the file.
      loadConfig(); 
      // Example: with Version=0 in the csj file, getSignerType gives "barsigner", so a type of
      // "barsigner" opens barsigner.db. A type of "filesigner" falls through to the exception.
      DbFile db = null;
      //confirm that the version of the csj file matches the requested signer type
      if (version.equals(BARSIGNER_TYPE) &&
          type.equals(getSignerType()))
      {
         db = new DbFile(directory, "barsigner.db");
      }
      else if (version.equals(FILESIGNER_TYPE) &&
               type.equals(getSignerType()))
      {
         db = new DbFile(directory, "filesigner.db");
      }
      else
      {
         throw new IllegalStateException(Messages.getString("CsjFile.73"));
      }
      if (!db.isValid ())
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.26"));
      } 
      // An ID that is already in the database is rejected, so a signer cannot be registered twice
      // from the same directory.
      if (db.isRegistered(signerId))
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.27") + signerId);
      }
   } 
   
   /**
    * Repeats the required-field rules of loadConfig for each version: filesigner also needs a hash
    * algorithm, and any other version is never valid.
    */
   public boolean isValid()
   {
      if (version.equals(BARSIGNER_TYPE))
      {
         return signerId != null &&
                clientId != null &&
                url != null;
      }
      if (version.equals(FILESIGNER_TYPE))
      {
         return signerId != null &&
                clientId != null &&
                url != null &&
                hashAlg != null;
      }
      return false;
   } 
   
   /**
    * Maps the csj Version value to the name the constructor expects as its type argument.
    */
   public String getSignerType()
   {
      if (version.equals(BARSIGNER_TYPE))
      {
         return "barsigner";
      }
      if (version.equals(FILESIGNER_TYPE))
      {
         return "filesigner";
      }
      return "";
   } 
   
   public String getCompany()
   {
      return company;
   } 
   
   /**
    * Builds, signs and sends the register request and then processes the reply. I/O failures
    * propagate as IOException, while bad keys or rejected responses throw IllegalStateException.
    */
   public void register() throws IOException,
                                 NoSuchAlgorithmException
   {
      if (verbose)
      {
         System.out.println(Messages.getString ("CsjFile.28"));
      }
      CskFile csk = null;
      //construct the proper csk depending on the file version
      if (version.equals(BARSIGNER_TYPE))
      {
         csk = new CskFile(verbose, directory, password, "barsigner.csk");
      }
      else if (version.equals(FILESIGNER_TYPE))
      {
         csk = new CskFile(verbose, directory, password, "filesigner.csk");
      }
      else
      {
         // loadConfig already rejects any other version, so this return is reached only if version
         // changes after construction.
         return;
      }
      if (!csk.isValid ())
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.29"));
      } 
      // The field prime, the curve coefficients a and b, and the generator point together describe
      // the curve on which the public point is built.
      BigInteger curvePrime = parseHex(CURVE_PRIME_HEX);
      ECFieldFp primeField = new ECFieldFp(curvePrime); 
      EllipticCurve curve = new EllipticCurve(primeField,
                                              parseHex(CURVE_A_HEX),
                                              parseHex(CURVE_B_HEX));
      ECPoint g = new ECPoint(parseHex(GENERATOR_X_HEX),
                              parseHex(GENERATOR_Y_HEX));
      ECParameterSpec params = new ECParameterSpec(curve, g,
                                                   parseHex(CURVE_ORDER_HEX),
                                                   COFACTOR);
      if (params == null)
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.30"));
      } 
      ECPrivateKey privateKey = null;
      ECPublicKey publicKey = null;
      byte[] xBytes = null;
      byte[] yBytes = null; 
      try
      {
         // The password passed to the constructor unlocks this key in the csk file. The same key
         // later signs the request.
         privateKey = csk.getPrivateKey();
         if (privateKey == null)
         {
            throw new IllegalStateException(Messages.getString ("CsjFile.31"));
         } 
         ECPrivateKeySpec keySpec = new ECPrivateKeySpec(privateKey.getS(), 
                                                         params);
         KeyFactory keyFactory = KeyFactory.getInstance("EC");
         publicKey = (ECPublicKey)keyFactory.generatePublic(keySpec); 
         // toByteArray drops leading zero bytes, so a coordinate with small high-order bytes comes
         // back shorter than 66 bytes.
         xBytes = publicKey.getW().getAffineX().toByteArray();
         if (xBytes == null)
         {
            throw new IllegalStateException(Messages.getString ("CsjFile.33"));
         }
         //fix the BigInteger truncation of leading zeroes 
         if (xBytes.length < 66)
         {
            // This pads the coordinate on the left with zeros to a fixed 66 bytes. For example, a
            // 65-byte array is copied to offset 1, which leaves temp[0] at zero and keeps the
            // numeric value unchanged.
            byte[] temp = new byte[66];
            System.arraycopy(xBytes, 0, temp, temp.length - xBytes.length, xBytes.length); 
            xBytes = temp;
         } 
         yBytes = publicKey.getW().getAffineY().toByteArray();
         if (yBytes == null)
         {
            throw new IllegalStateException(Messages.getString ("CsjFile.33"));
         }
         // The y coordinate gets the same left padding, so both halves of keyData always have a
         // fixed width.
         if (yBytes.length < 66)
         {
            byte[] temp = new byte[66];
            System.arraycopy(yBytes, 0, temp, temp.length - yBytes.length, yBytes.length); 
            yBytes = temp;
         }
         if (verbose)
         {
            System.out.println(Messages.getString ("CsjFile.35"));
            HexDumper.dump(xBytes); 
            System.out.println(Messages.getString ("CsjFile.36"));
            HexDumper.dump(yBytes);
         }
      }
      catch (InvalidKeySpecException isEx)
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.33"));
      }
      
      
      //create key byte array and populate it with uncompressed key data
      byte[] opByte = {0x04};
      // The layout is the standard uncompressed point form: a 0x04 tag, then X, then Y, for 1 + 66
      // + 66 = 133 bytes.
      byte[] keyData = new byte[opByte.length + xBytes.length + yBytes.length];
      System.arraycopy(opByte, 0, keyData, 0, opByte.length);
      System.arraycopy(xBytes, 0, keyData, opByte.length, xBytes.length);
      System.arraycopy(yBytes, 0, keyData, opByte.length + xBytes.length, yBytes.length);
      if (verbose)
      {
         System.out.println(Messages.getString ("CsjFile.37"));
         HexDumper.dump(keyData);
      } 
      //encrypt the public key data using the passphrase hash
      SymmetricKey aes = new SymmetricKey(passphraseHash, 0, 128);
      SymmetricCipher cipher = new SymmetricCipher(aes);
      if (verbose & DEBUG)
      {
         System.out.println(Messages.getString ("CsjFile.38"));
         HexDumper.dump(passphraseHash);
      } 
      // After this call the code treats the keyData buffer as the ciphertext, and that buffer is
      // what gets encoded.
      cipher.encrypt(keyData, 0, keyData.length);
      if (verbose)
      {
         System.out.println(Messages.getString ("CsjFile.39"));
         HexDumper.dump(keyData);
      }
      //encode the encrypted keyData
      byte[] key = ByteEncoder.encode(keyData);
      if (verbose)
      {
         System.out.println(Messages.getString ("CsjFile.40"));
         HexDumper.dump(key);
      } 
      //construct and set values of the request
      HmacProperties prop = new HmacProperties(verbose);
      // This object exists only to compute the HMAC over the five request fields. Its HMAC value
      // is then copied into the signed request below.
      prop.setProperty(REQUEST_VERSION_KEY,
                     REQUEST_VERSION_VALUE);
      prop.setProperty(COMMAND_KEY,
                     "Register Request");
      prop.setProperty(REQUEST_SIGNER_ID_KEY,
                     signerId);
      prop.setProperty(REQUEST_CLIENT_ID_KEY,
                     clientId);
      prop.setProperty(PUBLIC_KEY_KEY,
                     new String(key));
      // The HMAC is keyed with the same passphrase-derived bytes that encrypted the public key.
      prop.computeHmac(passphraseHash); 
      //construct the signed prop to add a signature value
      SignedProperties signedProp = new SignedProperties(verbose); 
      // The signed request carries the same five values as prop plus the HMAC. If any value
      // differed, the HMAC would no longer match the fields that are sent.
      signedProp.setProperty(REQUEST_VERSION_KEY,
                             REQUEST_VERSION_VALUE);
      signedProp.setProperty(COMMAND_KEY,
                             "Register Request");
      signedProp.setProperty(REQUEST_SIGNER_ID_KEY,
                             signerId);
      signedProp.setProperty(REQUEST_CLIENT_ID_KEY,
                             clientId);
      signedProp.setProperty(PUBLIC_KEY_KEY,
                             new String(key));
      signedProp.setProperty(HMAC_KEY,
                             prop.getProperty(HMAC_KEY));
      // The signature covers every property set so far, including the HMAC, and sign stores it
      // under the Signature key that the verbose dump below reads.
      signedProp.sign(privateKey); 
      if (verbose)
      {
         System.out.println(Messages.getString ("CsjFile.43"));
         System.out.println(REQUEST_VERSION_KEY + " = " + REQUEST_VERSION_VALUE);
         System.out.println(COMMAND_KEY + " = " + "Register Request");
         System.out.println(REQUEST_SIGNER_ID_KEY + " = " + signerId);
         System.out.println(REQUEST_CLIENT_ID_KEY + " = " + clientId);
         System.out.println(PUBLIC_KEY_KEY + " = ");
         HexDumper.dump(new String(key).getBytes());
         System.out.println(Messages.getString ("CsjFile.50") + HMAC_KEY + " = ");
         HexDumper.dump(signedProp.getProperty(HMAC_KEY).getBytes());
         System.out.println(Messages.getString ("CsjFile.50") + SIGNATURE_KEY + " = ");
         HexDumper.dump(signedProp.getProperty(SIGNATURE_KEY).getBytes()); 
         System.out.println("]");
      } 
      //send the request to the server and process the response
      URL serverUrl = new URL(url);
      // The URL comes straight from the csj file. A malformed one fails in the URL constructor
      // with an IOException subtype before anything is sent.
      ServerConnection con = new ServerConnection(verbose, serverUrl); 
      con.sendRequest(signedProp);
      Properties p = con.readResponse();
      // The database entry is written only inside processResponse, after the server confirms.
      processResponse(p);
   } 
   
   /**
    * The reply is checked in a fixed order: version, then response name, then confirmation. At
    * each failure the server's Error text is used when present, otherwise a generic message.
    */
   private void processResponse(Properties response) throws IOException
   {
      if (verbose)
      {
         System.out.println(Messages.getString ("CsjFile.55"));
         System.out.println(RESPONSE_VERSION_KEY + " = " + response.getProperty(RESPONSE_VERSION_KEY));
         System.out.println(RESPONSE_KEY + " = " + response.getProperty(RESPONSE_KEY));
         System.out.println(CONFIRM_KEY + " = " + response.getProperty(CONFIRM_KEY));
         System.out.println(ERROR_KEY + " = " + response.getProperty(ERROR_KEY));
         System.out.println("]");
      }  
      String temp = response.getProperty(RESPONSE_VERSION_KEY);
      if (temp == null || !temp.equals(RESPONSE_VERSION_VALUE))
      {
         temp = response.getProperty(ERROR_KEY);
         if (temp == null)
         {
            throw new IllegalStateException(Messages.getString ("CsjFile.61"));
         }
         throw new IllegalStateException(Messages.getString  ("CsjFile.62") + temp);
      }
      //look for any errors in the response header
      temp = response.getProperty(RESPONSE_KEY);
      // A missing Response value is treated as a server-side error rather than a malformed reply.
      if (temp == null)
      {
         temp = response.getProperty(ERROR_KEY);
         if (temp == null)
         {
            throw new IllegalStateException(Messages.getString ("CsjFile.63"));
         }
         throw new IllegalStateException(Messages.getString ("CsjFile.62") + temp);
      }
      // The server's reply is accepted only if it names itself as a register response, so a reply
      // to some other command is rejected.
      if (!temp.equals("Register Response"))
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.66"));
      } 
      //if confirmation is not in the response, then registration is unsuccessful
      temp = response.getProperty(CONFIRM_KEY);
      // Without Confirm the registration counts as failed, even when the version and response name
      // are correct.
      if (temp == null)
      {
         temp = response.getProperty(ERROR_KEY);
         if (temp == null)
         {
            throw new IllegalStateException(Messages.getString ("CsjFile.63"));
         }
         throw new IllegalStateException(Messages.getString ("CsjFile.62") + temp);
      }
      //save the entry in the database matching the csj version
      DbFile db = null;
      // The database is chosen the same way as in the constructor. It is reopened here so that the
      // entry is saved only after a confirmed reply.
      if (version.equals(BARSIGNER_TYPE))
      {
         db = new DbFile(directory, "barsigner.db");
      }
      else if (version.equals(FILESIGNER_TYPE))
      {
         db = new DbFile(directory, "filesigner.db");
      }
      else
      {
         return;
      }
      if (!db.isValid ())
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.26"));
      }
      // This stores all five config values, so hashAlg and sigAlg may be null for a barsigner
      // entry.
      db.saveEntry(signerId,
                   clientId,
                   url,
                   hashAlg,
                   sigAlg);
   } 
   
   //load the csj file
   private void loadConfig()
   {
      // The existence and readability checks give specific messages before the stream is opened.
      // Any later read failure is reported with the same message as an unreadable file.
      File f = new File(configPath);
      if (!f.exists())
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.70") + configPath);
      } 
      if (!f.canRead())
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.71"));
      } 
      FileInputStream fis = null;
      try
      {
         fis = new FileInputStream(configPath);
         Properties p = new Properties();
         // Properties.load on a byte stream reads the file as ISO-8859-1.
         p.load(fis); 
         version = p.getProperty(CONFIG_VERSION_KEY);
         signerId = p.getProperty(SIGNER_ID_KEY);
         clientId = p.getProperty(CLIENT_ID_KEY);
         url = p.getProperty(URL_KEY);
         company = p.getProperty(COMPANY_KEY);
         hashAlg = p.getProperty(HASH_ALG_KEY);
         sigAlg = p.getProperty(SIG_ALG_KEY);
         // Company is required for both versions and is checked before the version. Re-encoding it
         // as ISO-8859-1 and decoding the bytes as UTF-8 recovers text that the file stored in
         // UTF-8.
         if (company == null)
         {
            throw new IllegalStateException(Messages.getString("CsjFile.74"));
         } 
         //need to translate bytes to unicode
         company = new String(company.getBytes("ISO-8859-1"), "UTF-8"); 
         if (version == null ||
             (!version.equals(BARSIGNER_TYPE) && !version.equals(FILESIGNER_TYPE)))
         {
            throw new IllegalStateException(Messages.getString("CsjFile.73"));
         }
         // Only the filesigner version needs a hash algorithm. The signature algorithm is never
         // required by this check.
         if (version.equals(FILESIGNER_TYPE) && hashAlg == null)
         {
            throw new IllegalStateException(Messages.getString("CsjFile.74"));
         }

         // These three fields are needed by the request (signer and client ID) and by the
         // connection (URL) in register.
         if (signerId == null ||
             clientId == null ||
             url == null)
         {
            throw new IllegalStateException(Messages.getString("CsjFile.74"));
         }
         if (verbose)
         {
            System.out.println(Messages.getString ("CsjFile.72"));
            System.out.println(CONFIG_VERSION_KEY + " = " + version); 
            System.out.println(SIGNER_ID_KEY + " = " + signerId);
            System.out.println(CLIENT_ID_KEY + " = " + clientId);
            System.out.println(URL_KEY + " = " + url);
            System.out.println(COMPANY_KEY + " = " + company); 
            System.out.println(HASH_ALG_KEY + " = " + hashAlg);
            System.out.println(SIG_ALG_KEY + " = " + sigAlg);
            System.out.println("]");
         }
      }
      catch (FileNotFoundException fnfe)
      {
         // Opening can still fail after the exists and canRead checks, for example if the file is
         // removed in between. Both this failure and a read failure become IllegalStateException.
         throw new IllegalStateException(Messages.getString ("CsjFile.71"));
      }
      catch (IOException ioe)
      {
         throw new IllegalStateException(Messages.getString ("CsjFile.71"));
      }
      finally
      {
         // The stream is closed whether loading succeeded or threw, and a failure while closing is
         // ignored so that it cannot replace the original exception.
         try
         {
            if (fis != null)
            {
               fis.close();
               fis = null;
            }
         } 
         catch (IOException ioe) {}
      }
   }
   /**
    * Parses radix-16 text into a non-negative BigInteger. Leading "00" or "01" digits do not
    * change the width of the later coordinate arrays, which register pads itself.
    */
   private static BigInteger parseHex(String s)
   {
      return new BigInteger(s, 16);
   } 
}

package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;
import java.util.Random;
import net.rim.device.codesigning.crypto.Base64Codec;
import net.rim.device.codesigning.crypto.CipherKey;
import net.rim.device.codesigning.crypto.StreamCipher;

public class CskFile {
   private String vernum = "2";
   private String comment = "Do not edit manually.  Generated automatically by RIM tools.";
   private String versionKey = "Version";
   private String saltKey = "Salt";
   private String privKey = "PrivateKey";
   private String companyKey = "Company";
   public static final boolean DEBUG = false;
   private String password;
   private String fname;
   private String fpath;
   private boolean _verbose;
   private ECPrivateKey _privateKey;
   private String tempFile;
   /**
    * The size of the random seed to generate
    */
   private int seedSize = 256;
   /**
    * The size of the random salt to generate
    */
   private int saltSize = 8;
   
   
   /* 
    * Curve parameters (secp521r1)
    */
   private static final String p  = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
   private static final String a = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";
   private static final String b  = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";
   private static final String gx = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";
   private static final String gy = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";
   private static final String n = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";
   private static final int h  = 1;

   private static final int keySize = 256;
   
   private String baseDir;

   // Constructor
   public CskFile(boolean verbose, String base, String cskPassword, String cskFile) {
      _verbose = verbose;
      baseDir = base;
      password = cskPassword;
      fname = cskFile;   // Usually barsigner.csk or filesigner.csk
      loadFile();
   }
   
   
   /**
    * Is the CSK file currently loaded and valid.
    */
   public boolean isValid() {
      if( this._privateKey != null) {
         return true;
      }
      return false;
   }


   public ECPrivateKey getPrivateKey() {
      return _privateKey;
   }
   
   
   /**
    * Create a new csk file
    * 
    * @throws IOException
    * @throws NoSuchAlgorithmException 
    */
   public void createFile() throws IOException, NoSuchAlgorithmException {
      // Erase any previously loaded data.
      this.deleteFile();
      
      if( this._verbose) {
         System.out.println( Messages.getString( "CskFile.12"));
      }
      
      // Verify that the CSK password is valid.
      if( password == null || password.length() < 1) {
         throw new IllegalArgumentException(Messages.getString( "CskFile.13")); 
      }
      
      
      // Generate a private key.                                           
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
      kpg.initialize(521, new SecureRandom());
      KeyPair kp = kpg.generateKeyPair();
      _privateKey = (ECPrivateKey)kp.getPrivate();
      
      // Generate a random new salt and vector.
      Random rand = new Random();
      byte[] vector = new byte[this.seedSize];
      rand.nextBytes(vector);
      StreamCipher vectorCipher = new StreamCipher(vector);
      byte[] salt = new byte[this.saltSize];
      rand.nextBytes(salt);
      vectorCipher.update(salt, 0, saltSize);
      byte[] b64Salt = Base64Codec.encode(salt);
      
      if( this._verbose) {
         System.out.println( Messages.getString( "CskFile.15"));
         HexDumper.dump( salt);
      }
         
      Pbkdf2 kd = new Pbkdf2(MessageDigest.getInstance("SHA-512") );      
      byte[] derivedKey = kd.deriveKey( password, salt, 1000, keySize);
      
      if( this._verbose & DEBUG) {
         System.out.println( Messages.getString( "CsjFile.38"));
         HexDumper.dump( derivedKey);
      }
      
      // Encrypt the private key with its stream cipher
      CipherKey cipherKey = new CipherKey(derivedKey, 0, keySize);
      StreamCipher cipher = new StreamCipher(cipherKey);

      BigInteger privateKey = _privateKey.getS();
      byte[] keyBytes = privateKey.toByteArray();
      cipher.update(keyBytes, 0, keyBytes.length);
      byte[] privateKeyBytes = Base64Codec.encode(keyBytes);
      
      if( this._verbose & DEBUG) {
         System.out.println( Messages.getString( "CskFile.18"));
         HexDumper.dump( privateKey.toByteArray());
         System.out.println( Messages.getString( "CskFile.19"));
         HexDumper.dump( keyBytes);
      }
     
      
      // Now store the data in the csk file
      FileOutputStream out = null;
      try {
         String tempPath = this.resolveFilePath();   
         out = new FileOutputStream(tempPath);      
         Properties cskprop = new Properties();
         cskprop.setProperty(this.versionKey, this.vernum); // Version
         cskprop.setProperty( this.privKey, new String( privateKeyBytes));  // Private Key
         cskprop.setProperty( this.saltKey, new String( b64Salt)); // Salt
         cskprop.store( out, comment);
         fpath = tempPath;
         if( this._verbose) {
            System.out.println( Messages.getString( "CskFile.20"));
            System.out.println( versionKey + " = " + vernum);
            System.out.println( Messages.getString( "CsjFile.50") + saltKey + " =");
            HexDumper.dump( b64Salt);
            System.out.println( Messages.getString( "CskFile.24") + privKey + " =");
            HexDumper.dump( privateKeyBytes);
            System.out.println( Messages.getString( "CskFile.26"));
         }
      } finally {
         if( out != null) {
            out.close();
            out = null;
         }
      }
   }


   
public void setCompany( String companyName) {
   Properties cskprop = null;
   FileInputStream in = null;

   // First, load the csk file.
   try {
      in = new FileInputStream(this.fpath);
      cskprop = new Properties();
      cskprop.load(in);
   } catch( FileNotFoundException e) {
      throw new IllegalStateException(e.getMessage());
   } catch( IOException e2) {
      throw new IllegalStateException(e2.getMessage());
   } finally {
      try {
         if( in != null) {
            in.close();
            in = null;
         }
      } catch(IOException e) {
         ; // Ignore exception
      }
   }
   
   if( companyName == null) {
      cskprop.remove( this.companyKey);
   } else {
      cskprop.setProperty( this.companyKey, companyName);
   }
   
   FileOutputStream out = null;
   try {
      out = new FileOutputStream( this.fpath);
      cskprop.store( out, this.comment);
   } catch( FileNotFoundException e) {
      throw new IllegalStateException(e.getMessage());
   } catch( IOException e2) {
      throw new IllegalStateException(e2.getMessage());
   } finally {
      try {
         if( out != null) {
            out.close();
            out = null;
         }
      } catch(IOException e) {
         ; // Ignore exception
      }
   }

}


   
   /**
    * Attempt to delete the csk file.
    */
   public void deleteFile() {
      if( this._verbose) {
         System.out.println( Messages.getString( "CskFile.27"));
      }

      if( this.fpath == null || this.fpath.length() == 0) {
         return;  // Dont need to do anything since the file wasn't loaded in the first place.
      }
         
      // Make sure we can open the file and write to it.
      File f = new File( this.fpath);
      if( !f.exists()) {
         return; // Don't need to do anything if it does not exist
      }

      if( !f.canWrite()) {
         throw new IllegalStateException( Messages.getString( "CskFile.28"));
      }

      // Attempt to delete it.
      if( !f.delete() ) {
         throw new IllegalStateException( Messages.getString( "CskFile.29"));
      }
      
      // Also try to remove the associated DB files.
      if( this.fname.equals("barsigner.csk")) {
         DbFile dbFile = new DbFile( this.baseDir, "barsigner.db");
         dbFile.delete();
      } else if( this.fname.equals("filesigner.csk")) {
         DbFile dbFile = new DbFile( this.baseDir, "filesigner.db");
         dbFile.delete();
      }
      
      this._privateKey = null;   // Can't use the private key now that the file is removed.
   }
   
   
   /**
    * Load data from the csk file into memory.
    */
    private void loadFile() {   
      if( this._verbose) {
         System.out.println( Messages.getString( "CskFile.30"));
      }
      
      String tmpPath = this.resolveFilePath();
      
      // Does the file exist?
      File f = new File( tmpPath);
      if( !f.exists()) {
         return;
      }
      
      // Is it readable?
      if( !f.canRead()) {
         return;
      }
      
         
      // Attempt to open it with the password given to the constructor.
      this.fpath = tmpPath;
      FileInputStream in = null;
      
      try {
         in = new FileInputStream( this.fpath);
         Properties cskprop = new Properties();
         cskprop.load(in);
         String vernum = cskprop.getProperty( this.versionKey);            // version number
         String b64Salt = cskprop.getProperty( this.saltKey);   // Salt
         String b64PrivateKey = cskprop.getProperty( this.privKey); // Private key
         if( vernum == null || !vernum.equals( this.vernum)) {
            return;
         }
         
         if( b64Salt == null || b64PrivateKey == null) {
            return;
         }
         
         
         if( this._verbose) {
            System.out.println( Messages.getString( "CskFile.20"));
            System.out.println( versionKey + " = " + vernum);
            System.out.println( Messages.getString( "CsjFile.50") + saltKey + " =");
            HexDumper.dump( b64Salt.getBytes());
            System.out.println( Messages.getString( "CskFile.24") + privKey + " =");
            HexDumper.dump( b64PrivateKey.getBytes());
         }
         
         // If we are here, then we found data in the file.  Try decrypting it to get a private key.
         if( password != null && password.length() > 0) {
            
            byte[] salt = Base64Codec.decode( b64Salt.getBytes());
            if( this._verbose) {
               System.out.println( saltKey + " =");
               HexDumper.dump( salt);
            }
            Pbkdf2 kd = new Pbkdf2(MessageDigest.getInstance("SHA-512"));
            
            // Derive the cipher key from the password
            byte[] derivedKey = kd.deriveKey( password, salt, 1000, keySize);

            if( this._verbose & DEBUG) {
               System.out.println( Messages.getString( "CsjFile.38"));
               HexDumper.dump( derivedKey);
            }
            
            // Decrypt the private key with its stream cipher
            CipherKey cipherKey = new CipherKey(derivedKey, 0, keySize);
            StreamCipher cipher = new StreamCipher(cipherKey);
            byte[] privateKeyBytes = Base64Codec.decode(b64PrivateKey.getBytes());
            cipher.update(privateKeyBytes, 0, privateKeyBytes.length);
            BigInteger privateKey = new BigInteger(privateKeyBytes);

            if( this._verbose & DEBUG) {
               System.out.println( Messages.getString( "CskFile.41"));
               HexDumper.dump( privateKeyBytes);
               System.out.println( Messages.getString( "CskFile.18"));
               HexDumper.dump( privateKey.toByteArray());
            }
            
            BigInteger prime = CskFile.parseHex(CskFile.p);
            ECFieldFp field = new ECFieldFp(prime);
            EllipticCurve curve = new EllipticCurve(field
                  , CskFile.parseHex(CskFile.a)
                  , CskFile.parseHex(CskFile.b));
            ECPoint ecPoint = new ECPoint( CskFile.parseHex( CskFile.gx)
                  , CskFile.parseHex( CskFile.gy));
            ECParameterSpec ecSpec = new ECParameterSpec(curve, ecPoint
                  , CskFile.parseHex( CskFile.n)
                  , CskFile.h);

            if( ecSpec == null) {
               throw new IllegalStateException(Messages.getString( "CsjFile.30"));
            }
            
            // Finally, we can create a private key
            ECPrivateKeySpec ecPrivSpec = new ECPrivateKeySpec(privateKey, ecSpec);
            KeyFactory kf = KeyFactory.getInstance("EC");
            _privateKey = (ECPrivateKey)kf.generatePrivate(ecPrivSpec);

         }

      } catch( FileNotFoundException e) {
         ;
      } catch( IOException e2) {

      } catch( NoSuchAlgorithmException e4) {
         ;
      } catch(InvalidKeySpecException e5) {
         ;
      } finally {
         try {
            if( in != null) {
               in.close();
               in = null;
            }
         } catch(IOException e3) {
            ; // Ignore exception
         }
      }
   }

        
   /**
    * Parse a hex string into a BigInteger
    */
   private static BigInteger parseHex( String s) {
      return new BigInteger( s, 16);
   }   

   
   /**
    * Determine where to put the CSK file based on the installed OS.
    * 
    * @return The path to the csk file for the OS.
    */
   private String resolveFilePath() {
      String oname = System.getProperty("os.name"); // What OS are we running on?
      String fseparator = System.getProperty("file.separator");

      String uhome = System.getProperty("user.home");
      String subh = "Research In Motion";
      String pathForFile = "";
      
      // Mac's save it in ~/Library.
      if( oname.startsWith("Mac OS X")) {
          pathForFile = uhome + fseparator + "Library";
          File f = new File(pathForFile);
          if( !f.exists()) {
              f.mkdir();
          }
          if( !f.isDirectory()) {
             throw new IllegalStateException(Messages.getString( "CskFile.52") + pathForFile); 
          }
          pathForFile += fseparator + subh;
          
      // For windows, it is in "..local settings" or AppData
      } else  if( oname.startsWith("Windows")) {
          if( oname.contains("Windows XP") || oname.contains(" 2000") || oname.contains(" 2003")) {                 
              pathForFile = uhome + fseparator + "Local Settings" + fseparator + "Application Data" + fseparator + subh;
          } else {
              pathForFile = uhome + fseparator + "AppData" + fseparator + "Local" + fseparator + subh;              
          }
          
      // Need to default to Linux/Unix type.
      } else {
          pathForFile = uhome + fseparator + ".rim";
      }   
      
      // An explicit base directory overrides the OS default.
      if( baseDir != null && baseDir.length() > 0) {
          pathForFile = baseDir;
      }
      
      File fl = new File( pathForFile);
      if( !fl.exists()) {
          fl.mkdir();
      }
      if( !fl.exists()) {
          // fall back
          pathForFile = uhome + fseparator + subh;
          fl = new File( pathForFile);
          fl.mkdir();            
      }

      if( !fl.isDirectory()) {
          throw new IllegalStateException(Messages.getString( "CskFile.52") + pathForFile); 
      }
      
      // Add the file name to the path
      pathForFile += fseparator + this.fname;
      
      return pathForFile;
   }
   
}

/*
 * Exposes a signed archive's location, open zip file, entry names, name, manifest and signature
 * bytes, and its X.509 certificates to digest code.
 */
package net.rim.device.codesigning.archive;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.zip.ZipFile;

public abstract interface ArchiveSource
{
  public abstract URI getLocation();
  
  public abstract ZipFile getZipFile();
  
  /**
   * Returns a whole chain as an array, kept separate from the single certificate that
   * getSignerCertificate returns.
   */
  public abstract X509Certificate[] getCertificateChain();
  
  public abstract byte[] getManifestBytes();
  
  public abstract String getName();
  
  public abstract byte[] getSignatureBytes();
  
  public abstract String[] getEntryNames();
  
  public abstract X509Certificate getSignerCertificate();
}

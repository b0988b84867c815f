package net.rim.device.codesigning.barsigner;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.zip.ZipFile;
import net.rim.device.codesigning.archive.ArchiveSource;

/**
 * Holds the inputs for signing an archive.
 */
class SignerSettings implements ArchiveSource
{
    private String[] entryNames;

    private URI location;

    private X509Certificate signerCertificate;

    private byte[] manifestBytes;

    private String name;

    private X509Certificate[] certificateChain;

    private byte[] signatureBytes;

    private ZipFile zipFile;

    /**
     * Arrays are stored by reference, not copied, so later changes by the caller show through the
     * getters.
     */
    SignerSettings(String[] entryNames, URI location, X509Certificate signerCertificate, byte[] manifestBytes, String name,
                   X509Certificate[] certificateChain, byte[] signatureBytes, ZipFile zipFile)
    {

        // Only manifest bytes and name are required; every other argument may be null and is
        // returned as null.
        if (manifestBytes == null || name == null) {
            throw new NullPointerException();
        }

        this.entryNames = entryNames;
        this.location = location;
        this.signerCertificate = signerCertificate;
        this.manifestBytes = manifestBytes;
        this.name = name;
        this.certificateChain = certificateChain;
        this.signatureBytes = signatureBytes;
        this.zipFile = zipFile;
    }

    /**
     * Get entry names
     * @return names array
     */
    @Override
    public String[] getEntryNames()
    {
        return entryNames;
    }

    /**
     * Get location
     * @return location
     */
    @Override
    public URI getLocation()
    {
        return location;
    }

    /**
     * Get Signer Certificate
     * @return signerCertificate
     */
    @Override
    public X509Certificate getSignerCertificate()
    {
        return signerCertificate;
    }

    /**
     * Get manifest bytes
     * @return manifestBytes
     */
    @Override
    public byte[] getManifestBytes()
    {
        return manifestBytes;
    }

    /**
     * Get name
     * @return name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Get certificate chain
     * @return certificateChain
     */
    @Override
    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }

    /**
     * Get signature bytes
     * @return signatureBytes
     */
    @Override
    public byte[] getSignatureBytes()
    {
        return signatureBytes;
    }

    /**
     * Get zip File
     * @return zip file
     */
    @Override
    public ZipFile getZipFile()
    {
        return zipFile; 
    }
}

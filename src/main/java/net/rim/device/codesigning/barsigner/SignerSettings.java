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
    private String[] names;

    private URI location;

    private X509Certificate certificate;

    private byte[] data;

    private String label;

    private X509Certificate[] certificates;

    private byte[] extra;

    private ZipFile archive;

    /**
     * Arrays are stored by reference, not copied, so later changes by the caller show through the
     * getters.
     */
    SignerSettings(String[] n, URI l, X509Certificate cert, byte[] d, String s, X509Certificate[] certs, byte[] e, ZipFile zip)
    {

        // Only manifest bytes and name are required; every other argument may be null and is
        // returned as null.
        if (d == null || s == null) {
            throw new NullPointerException();
        }

        names = n;
        location = l;
        certificate = cert;
        data = d;
        label = s;
        certificates = certs;
        extra = e;
        archive = zip;
    }

    /**
     * Get entry names
     * @return names array
     */
    @Override
    public String[] getEntryNames()
    {
        return names;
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
     * @return certificate
     */
    @Override
    public X509Certificate getSignerCertificate()
    {
        return certificate;
    }

    /**
     * Get manifest bytes
     * @return data
     */
    @Override
    public byte[] getManifestBytes()
    {
        return data;
    }

    /**
     * Get name
     * @return label
     */
    @Override
    public String getName()
    {
        return label;
    }

    /**
     * Get certificate chain
     * @return certificates
     */
    @Override
    public X509Certificate[] getCertificateChain()
    {
        return certificates;
    }

    /**
     * Get signature bytes
     * @return extra
     */
    @Override
    public byte[] getSignatureBytes()
    {
        return extra;
    }

    /**
     * Get zip File
     * @return zip file
     */
    @Override
    public ZipFile getZipFile()
    {
        return archive; 
    }
}

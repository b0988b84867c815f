/*
 * Abstract base for computing a digest byte array from an archive source; each subclass decides
 * what both boolean options change.
 */
package net.rim.device.codesigning.archive;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public abstract class Digester {
    public Digester() {
    }

    public abstract byte[] computeDigest(ArchiveSource source, boolean firstOption, boolean secondOption) throws NoSuchAlgorithmException, CertificateException, IOException;
}

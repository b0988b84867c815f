/*
 * Covers the -passcert job and signing with its result. The job asks the signing service for a
 * certificate chain and stores it as bbpass.p12 in the tool's storage directory. A bar is then
 * signed with the BBPASS signer from that keystore. The tests also check that -cskpass may be
 * omitted, that -storepass is required, and that a refused certificate request leaves no keystore
 * behind.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PassCertTest {

    @TempDir
    File root;

    @Test
    void passCertThenSignsWithBbpass() throws Exception {
        try (Service service = new Service(root)) {
            Cli.Result reg = service.register();
            assertEquals(0, reg.code, reg.toString());
            Cli.Result r = service.cli.run("-passcert", "-storepass", "secret1", "-cskpass", "secret1");
            assertEquals(0, r.code, r.toString());
            assertTrue(r.out.contains(Messages.getString("BarSigner.1") + Messages.getString("Helper.38")), r.toString());

            // The keystore opens with secret1, so -passcert must have written it under the store
            // password.
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(service.cli.storage(), "bbpass.p12"))) {
                store.load(in, "secret1".toCharArray());
            }
            assertTrue(store.isKeyEntry("bbpass"));
            Certificate[] chain = store.getCertificateChain("bbpass");
            // Three certificates are expected, and each is later looked for by subject in the
            // -verify -certs output.
            assertEquals(3, chain.length);

            File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST);
            Cli.Result signed = service.cli.run("-storepass", "secret1", bar.getPath(), "BBPASS");
            assertEquals(0, signed.code, signed.toString());
            assertTrue(signed.out.contains(Messages.getString("BarSigner.464")), signed.toString());
            assertTrue(Bars.entry(bar, "META-INF/BBPASS.SF") != null && Bars.entry(bar, "META-INF/BBPASS.EC") != null);

            // This -verify gets no -pubkeys file; only the exit code and the listed certificate
            // subjects are checked.
            Cli.Result verify = service.cli.run("-verify", "-verbose", "-certs", bar.getPath());
            assertEquals(0, verify.code, verify.toString());
            for (Certificate c : chain) {
                String subject = ((X509Certificate)c).getSubjectX500Principal().toString();
                assertTrue(verify.out.contains("X.509, " + subject), subject + "\n" + verify);
            }
        }
    }

    @Test
    void passCertTakesTheStorePasswordForTheCsk() throws Exception {
        try (Service service = new Service(root)) {
            assertEquals(0, service.register().code);
            // No -cskpass is given, so success shows the store password is also used to open the
            // CSK.
            Cli.Result r = service.cli.run("-passcert", "-storepass", "secret1");
            assertEquals(0, r.code, r.toString());
            assertTrue(r.out.contains(Messages.getString("Helper.38")), r.toString());
        }
    }

    @Test
    void refusesMissingStorepassAndAFailedCertificateRequest() throws Exception {
        try (Service service = new Service(root)) {
            // This runs before any registration, so the refusal rests only on the missing
            // -storepass and goes to err.
            Cli.Result noStorepass = service.cli.run("-passcert", "-cskpass", "secret1");
            assertEquals(1, noStorepass.code);
            assertTrue(noStorepass.err.contains(Messages.getString("BarSigner.465")), noStorepass.toString());

            assertEquals(0, service.register().code);
            // A broken CA key makes the service answer only the certificate request with an Error
            File keys = new File(service.dir, "keys.properties");
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(keys)) {
                p.load(in);
            }
            p.setProperty("CA.Private", "AAAA");
            try (FileOutputStream out = new FileOutputStream(keys)) {
                p.store(out, null);
            }
            Cli.Result refused = service.cli.run("-passcert", "-storepass", "secret1", "-cskpass", "secret1");
            // requestCertificates prints the refusal and returns null; the job then ends quietly
            assertEquals(0, refused.code, refused.toString());
            assertTrue(refused.out.contains(Messages.getString("CsjFile.62") + "Internal error"), refused.toString());
            assertFalse(refused.out.contains(Messages.getString("Helper.38")), refused.toString());
            // A failed request must write nothing into the storage directory.
            assertFalse(new File(service.cli.storage(), "bbpass.p12").exists());
        }
    }
}

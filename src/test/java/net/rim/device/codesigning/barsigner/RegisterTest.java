/*
 * Tests -register against a per-test signing service. The first test registers RDK and PBDT
 * together, then inspects the storage directory: the barsigner.db entries and stored service URL,
 * the author.p12 keystore, and the barsigner.csk properties. The second test takes one home
 * directory through a sequence of refusals and one success, so each step relies on what the
 * earlier steps left behind.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterTest {

    @TempDir
    File root;

    @Test
    void registersBothSignersAndMakesTheAuthorKeystore() throws Exception {
        try (Service service = new Service(root)) {
            Cli.Result result = service.register();
            assertEquals(0, result.code, result.toString());
            assertTrue(result.out.contains(Messages.getString("Helper.25")), result.toString());
            assertTrue(result.out.contains(Messages.getString("Helper.28")), result.toString());
            File storage = service.cli.storage();
            assertTrue(new File(storage, "author.p12").isFile());
            DbFile db = new DbFile(storage.getPath(), "barsigner.db");
            // Both signers from the single -register call must be in the database, with RDK's URL
            // equal to Service.url().
            assertTrue(db.isRegistered("RDK") && db.isRegistered("PBDT"));
            assertEquals(service.url(), db.getEntryField("URL", "RDK"));

            File author = new File(storage, "author.p12");
            assertTrue(result.out.contains(Messages.getString("BarSigner.1")
                + Messages.getString("BarSigner.457").replace("{0}", author.getPath())), result.toString());
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(author)) {
                keystore.load(in, "secret1".toCharArray());
            }
            // The keystore must hold exactly one alias, author, and its key must be EC.
            assertEquals(Collections.singletonList("author"), Collections.list(keystore.aliases()));
            assertEquals("EC", keystore.getKey("author", "secret1".toCharArray()).getAlgorithm());
            X509Certificate cert = (X509Certificate) keystore.getCertificate("author");
            // The certificate subject is CN= followed by the company name that Service.csj passed
            // to issueCsj.
            assertEquals("CN=Example Co", cert.getSubjectX500Principal().getName());
            Properties csk = new Properties();
            try (FileInputStream in = new FileInputStream(new File(storage, "barsigner.csk"))) {
                csk.load(in);
            }
            assertEquals("Example Co", csk.getProperty("Company"));
        }
    }

    @Test
    void refusesMissingPinWrongPinRepeatMissingFileAndNoService() throws Exception {
        try (Service service = new Service(root)) {
            Cli cli = service.cli;
            String rdk = service.csj("RDK").getPath();
            String error = Messages.getString("CsjFile.62");

            // This refusal is checked on err, while the later ones are checked on out.
            Cli.Result noPin = cli.run("-register", "-storepass", "secret1", rdk);
            assertEquals(1, noPin.code, noPin.toString());
            assertTrue(noPin.err.contains(error + Messages.getString("BarSigner.147")), noPin.toString());

            // -cskpass without -storepass: the CSK file is made, no author keystore
            Cli.Result wrongPin = cli.run("-register", "-cskpass", "secret1", "-csjpin", "111111", rdk);
            // The run exits 1, yet the CSK message is still printed; the service's PIN text
            // follows the error prefix.
            assertEquals(1, wrongPin.code, wrongPin.toString());
            assertTrue(wrongPin.out.contains(Messages.getString("Helper.25")), wrongPin.toString());
            assertTrue(wrongPin.out.contains(error + "Wrong PIN for client"), wrongPin.toString());
            assertTrue(new File(cli.storage(), "barsigner.csk").isFile());
            assertFalse(new File(cli.storage(), "author.p12").exists());

            // -keystore K naming a missing file: the author keystore is made at K
            File k = new File(root, "k.p12");
            // This reuses the CSK left by the wrong-PIN run, and succeeds because that run never
            // registered RDK.
            Cli.Result atK = cli.run("-register", "-storepass", "secret1", "-keystore", k.getPath(),
                "-csjpin", Service.PIN, rdk);
            assertEquals(0, atK.code, atK.toString());
            assertTrue(atK.out.contains(Messages.getString("BarSigner.457").replace("{0}", k.getPath())), atK.toString());
            assertTrue(k.isFile());
            // Giving -keystore means the default author.p12 is still not created.
            assertFalse(new File(cli.storage(), "author.p12").exists());

            // RDK is registered by now, so a repeat -register is refused, with the signer named.
            Cli.Result again = cli.run("-register", "-cskpass", "secret1", "-csjpin", Service.PIN, rdk);
            assertEquals(1, again.code, again.toString());
            assertTrue(again.out.contains(error + Messages.getString("CsjFile.27") + "RDK"), again.toString());

            // nope.csj names no existing file, and the message ends with that name.
            Cli.Result missing = cli.run("-register", "-cskpass", "secret1", "-csjpin", Service.PIN, "nope.csj");
            assertEquals(1, missing.code, missing.toString());
            assertTrue(missing.out.contains(error + Messages.getString("CsjFile.70") + "nope.csj"), missing.toString());

            // The PBDT CSJ is made while the server still runs, since issueCsj takes its port.
            String pbdt = service.csj("PBDT").getPath();
            // PBDT is still unregistered, so stopping the server leaves the unreachable service as
            // the only cause of this failure.
            service.server.stop();
            Cli.Result down = cli.run("-register", "-cskpass", "secret1", "-csjpin", Service.PIN, pbdt);
            assertEquals(1, down.code, down.toString());
            assertTrue(down.out.contains(error + Messages.getString("BarSigner.307")
                + Messages.getString("ServerInteraction.4")), down.toString());
            assertTrue(down.out.contains(Messages.getString("BarSigner.306")), down.toString());
        }
    }
}

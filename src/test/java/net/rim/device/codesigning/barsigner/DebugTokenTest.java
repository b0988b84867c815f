/*
 * Exercises debug-token signing end to end against a per-test signing service. It registers both
 * signers, signs a token archive with PBDT and AUTHOR, checks the rewritten manifest, then runs
 * -verify with the service's public keys. A second archive, signed by AUTHOR alone, must still
 * verify with exit code 0, while the output reports the absent PBDT signature.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugTokenTest {

    @TempDir
    File root;

    @Test
    void signsAndVerifiesDebugToken() throws Exception {
        try (Service service = new Service(root)) {
            assertEquals(0, service.register().code);
            File token = Bars.make(new File(root, "token.bar"), Bars.TOKEN_MANIFEST.replace("0x12345678\r\n",
                "0x12345678\r\nDebug-Token-System-Actions: run_native\r\n"));
            Cli.Result result = service.cli.run("-storepass", "secret1", token.getPath(), "PBDT", "AUTHOR");
            assertEquals(0, result.code, result.toString());
            assertTrue(result.out.contains(SignTest.SIGNED), result.toString());
            for (String name : new String[] { "PBDT.SF", "PBDT.EC", "AUTHOR.SF", "AUTHOR.EC" }) {
                assertNotNull(Bars.entry(token, "META-INF/" + name), name);
            }
            // Naming only PBDT and AUTHOR means no RDK signature block may be written.
            assertNull(Bars.entry(token, "META-INF/RDK.EC"));

            String manifest = Bars.entry(token, "META-INF/MANIFEST.MF");
            String issued = SignTest.value(manifest, "Package-Issue-Date");
            assertEquals("0.0.0.1", SignTest.value(manifest, "Package-Version"));
            // Expiry must be exactly 30 days after the issue date, compared in Instant.toString
            // form, so the signer has to write both dates in that ISO-8601 instant format.
            assertEquals(Instant.parse(issued).plus(30, ChronoUnit.DAYS).toString(),
                SignTest.value(manifest, "Debug-Token-Expiry-Date"));
            assertEquals("run_native", SignTest.value(manifest, "Debug-Token-System-Actions"));

            // The -pubkeys file is the one Service wrote from the running service, so verification
            // checks the service's own keys.
            Cli.Result verified = service.cli.run("-verify", "-pubkeys", service.keys.getPath(), token.getPath());
            assertTrue(verified.out.contains(Messages.getString("BarSigner.1") + Messages.getString("BarSigner.235")),
                verified.toString());

            // a debug token signed by its author alone lacks the PBDT signature
            File authorOnly = Bars.make(new File(root, "author.bar"), Bars.TOKEN_MANIFEST);
            assertEquals(0, service.cli.run("-storepass", "secret1", authorOnly.getPath(), "AUTHOR").code);
            Cli.Result missing = service.cli.run("-verify", "-pubkeys", service.keys.getPath(), authorOnly.getPath());
            assertEquals(0, missing.code, missing.toString());
            assertTrue(missing.out.contains(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.455")),
                missing.toString());
        }
    }
}

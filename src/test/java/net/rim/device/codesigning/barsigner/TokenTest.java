/*
 * Tests the tool's BlackBerry ID token path through a Service test fixture rooted in a JUnit
 * temporary directory. Each test first registers RDK with CSK password rocket11 and store password
 * newrocket11, then makes token files with service.token and hands them to the command line.
 * Linking must record the registered client ID against the token, after which signing with
 * -bbidtoken yields an RDK signature. Missing, expired and unlinked tokens, a link with no
 * passwords and a URL without a scheme must all exit with code 1.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenTest {

    @TempDir
    File root;

    /** Registers RDK with the CSK under rocket11 and the author keystore under newrocket11. */
    private static void register(Service service) throws Exception {
        // Passing r.toString() as the assertion message shows the tool's output when registration
        // does not exit 0.
        Cli.Result r = service.cli.run("-register", "-cskpass", "rocket11", "-storepass", "newrocket11",
            "-csjpin", Service.PIN, service.csj("RDK").getPath());
        assertEquals(0, r.code, r.toString());
    }

    private static Cli.Result link(Service service, File token) throws Exception {
        // The old CSK password must be the one register used. The BBID CSK password is the same
        // newrocket11 that the tests pass when they make tokens.
        return service.cli.run("-linkcsk", "-bbidtoken", token.getPath(),
            "-oldcskpass", "rocket11", "-bbidcskpass", "newrocket11");
    }

    private static Properties load(File file) throws Exception {
        Properties p = new Properties();
        // try-with-resources closes the stream even when Properties.load throws on a malformed
        // file.
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void linkCskLinksTheTokenToTheClient() throws Exception {
        try (Service service = new Service(root)) {
            register(service);
            File token = service.token("newrocket11", 30);
            Cli.Result r = link(service, token);
            assertEquals(0, r.code, r.toString());
            // The expected text is two bundle strings joined, a prefix followed by the link
            // message, so the test checks them as one run of output.
            assertTrue(r.out.contains(Messages.getString("BarSigner.1") + Messages.getString("Helper.36")), r.toString());
            // The client ID that registration wrote into the tool's own barsigner.db, under the
            // RDK entry.
            String clientId = new DbFile(service.cli.storage().getPath(), "barsigner.db").getEntryField("clientID", "RDK");
            // Linking must have written that same ID into the service's tokens.properties, under
            // the key formed from the token file's Token property plus ".ClientID".
            assertEquals(clientId, load(new File(service.dir, "tokens.properties"))
                .getProperty(load(token).getProperty("Token") + ".ClientID"));
        }
    }

    @Test
    void signsThroughTheTokenAndStoresTheUrl() throws Exception {
        try (Service service = new Service(root)) {
            register(service);
            File token = service.token("newrocket11", 30);
            assertEquals(0, link(service, token).code);
            File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST);
            // This points at the fixture's local server, so the token request never leaves the
            // machine.
            String url = "http://127.0.0.1:" + service.server.getPort() + "/token";
            // newrocket11 does not unlock the CSK, so only the token path can get the RDK signature
            Cli.Result r = service.cli.run("-bbidtoken", token.getPath(), "-storepass", "newrocket11",
                "-url", url, bar.getPath(), "RDK", "AUTHOR");
            assertEquals(0, r.code, r.toString());
            // The URL given with -url must be kept in barsigner.db for RDK, so later signing runs
            // can use it.
            assertEquals(url, new DbFile(service.cli.storage().getPath(), "barsigner.db").getEntryField("URL", "RDK"));
            // An RDK.EC entry shows the RDK signature really went into the archive, not only that
            // the run exited 0.
            assertTrue(Bars.entry(bar, "META-INF/RDK.EC") != null, r.toString());
            // Verifying against the fixture's public keys confirms the token-made signature checks
            // out.
            Cli.Result verify = service.cli.run("-verify", "-pubkeys", service.keys.getPath(), bar.getPath());
            assertEquals(0, verify.code, verify.toString());
            assertTrue(verify.out.contains(Messages.getString("BarSigner.235")), verify.toString());
        }
    }

    @Test
    void refusesMissingExpiredAndUnlinkedTokensNoPasswordAndBadUrl() throws Exception {
        try (Service service = new Service(root)) {
            register(service);
            // Every failure message starts with this prefix, so each check below joins it to the
            // specific text.
            String error = Messages.getString("CsjFile.62");

            // This file is never created, so the test covers the missing-token case.
            Cli.Result missing = link(service, new File(root, "none.csk"));
            assertEquals(1, missing.code);
            assertTrue(missing.all().contains(error + Messages.getString("BarSigner.463")), missing.toString());

            // A validity of -1 gives a token that has already expired, and linking must reject it.
            Cli.Result expired = link(service, service.token("newrocket11", -1));
            assertEquals(1, expired.code);
            assertTrue(expired.all().contains(error + Messages.getString("Helper.34")), expired.toString());

            File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST);
            // A fresh token that was never passed to -linkcsk must be refused when signing for
            // RDK.
            Cli.Result unlinked = service.cli.run("-bbidtoken", service.token("newrocket11", 30).getPath(),
                "-storepass", "newrocket11", bar.getPath(), "RDK");
            assertEquals(1, unlinked.code);
            assertTrue(unlinked.all().contains(error + "The token is not linked to a CSK"), unlinked.toString());

            // No -oldcskpass or -bbidcskpass is given, so linking has no password to work with and
            // must stop.
            Cli.Result noPass = service.cli.run("-linkcsk", "-bbidtoken", service.token("newrocket11", 29).getPath());
            assertEquals(1, noPass.code);
            assertTrue(noPass.all().contains(error + Messages.getString("BarSigner.24")), noPass.toString());

            Cli.Result badUrl = service.cli.run("-url", "127.0.0.1:8080", bar.getPath(), "RDK");
            assertEquals(1, badUrl.code);
            assertTrue(badUrl.all().contains(error + Messages.getString("BarSigner.466")), badUrl.toString());
        }
    }
}

/*
 * Tests the tool's -verify mode on BAR archives that a Service fixture registers and signs in a
 * temporary directory. Most checks read the printed output rather than the exit code, because
 * missing signatures, a missing manifest, a missing file and an expired author certificate are all
 * reported with exit 0. Changed content or a signature that fails its check gives exit 1. The
 * helpers build argument arrays for signing and verifying and copy an archive with one entry
 * replaced or dropped. One helper also cuts a bundle text short at its first placeholder.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyTest {

    /**
     * This is the bundle prefix that every verify error line starts with.
     */
    static final String ERROR = Messages.getString("CsjFile.62");

    @TempDir
    File root;

    @Test
    void verifiesBarSignedThroughTheService() throws Exception {
        try (Service service = new Service(root)) {
            // register() takes no arguments here, unlike the password-taking register in
            // TokenTest. The keystore password used afterwards is secret1.
            assertEquals(0, service.register().code);
            // a directory entry, as zip tools write them, needs no signature
            File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST, "native/");
            // No signature targets are given, so the tool's default targets are signed.
            assertEquals(0, service.cli.run("-storepass", "secret1", bar.getPath()).code);
            Cli.Result result = verify(service, bar);
            assertEquals(0, result.code, result.toString());
            // The success text must come straight after the prefix on the same run of output.
            assertTrue(result.out.contains(Messages.getString("BarSigner.1") + Messages.getString("BarSigner.235")),
                result.toString());
        }
    }

    @Test
    void verboseListsEntriesCertificatesAndMissingFiles() throws Exception {
        try (Service service = new Service(root)) {
            File bar = signed(service, "token.bar", Bars.TOKEN_MANIFEST, "PBDT", "AUTHOR");
            Cli.Result result = verify(service, bar, "-verbose", "-certs");
            assertEquals(0, result.code, result.toString());
            // (?s) lets the dots match newlines, so the pattern finds one line anywhere in the
            // output. That line must start with the flags sm, then spaces, then 18, then text
            // without a newline, ending in native/app.
            assertTrue(result.out.matches("(?s).*\nsm +18 [^\n]* native/app\n.*"), result.toString());
            assertTrue(result.out.contains(Messages.getString("BarSigner.228")), result.toString());
            // With -certs the signer certificate is printed. CN=Example Co is the subject the
            // fixture uses.
            assertTrue(result.out.contains("X.509, CN=Example Co"), result.toString());
            // This bundle text holds a placeholder, so only the fixed part before it can be
            // matched.
            assertTrue(result.out.contains(before("BarSigner.252")), result.toString());
            assertTrue(result.out.contains(Messages.getString("BarSigner.229")), result.toString());
            assertTrue(result.out.contains(Messages.getString("BarSigner.235")), result.toString());

            // Dropping readme.txt from the signed copy leaves the signature metadata naming a file
            // the archive no longer has.
            File missing = rewrite(bar, "missing.bar", "native/readme.txt", null);
            Cli.Result lacking = verify(service, missing, "-verbose");
            // A missing file is reported in the output but still exits 0. The success text must be
            // absent.
            assertEquals(0, lacking.code, lacking.toString());
            assertTrue(lacking.out.contains(Messages.getString("BarSigner.461") + "\n  native/readme.txt"),
                lacking.toString());
            assertTrue(lacking.out.contains(ERROR + Messages.getString("BarSigner.462")), lacking.toString());
            assertFalse(lacking.out.contains(Messages.getString("BarSigner.235")), lacking.toString());
        }
    }

    @Test
    void tamperedOrUnverifiableBarsFail() throws Exception {
        try (Service service = new Service(root)) {
            File bar = signed(service, "app.bar", Bars.APP_MANIFEST);

            // Changing the contents of native/app makes its recorded SHA-512 digest fail.
            File changedFile = rewrite(bar, "file.bar", "native/app", "changed\n");
            assertFails(verify(service, changedFile), "SHA-512 digest error for native/app");

            // Editing one manifest attribute leaves the entry digests intact but breaks the digest
            // of the whole manifest stored in the signature file.
            String manifest = Bars.entry(bar, "META-INF/MANIFEST.MF").replace("Application-Name: Example", "Application-Name: Changed");
            File changedManifest = rewrite(bar, "manifest.bar", "META-INF/MANIFEST.MF", manifest);
            assertFails(verify(service, changedManifest), "Invalid signature file digest for Manifest.");

            // Changing the .SF text invalidates the AUTHOR signature made over it, even though
            // every digest inside the .SF still matches.
            String sf = Bars.entry(bar, "META-INF/AUTHOR.SF").replace("Created-By: 1.0", "Created-By: 9.9");
            File changedSf = rewrite(bar, "sf.bar", "META-INF/AUTHOR.SF", sf);
            assertFails(verify(service, changedSf), "Cannot verify signature META-INF/AUTHOR");

            // without -pubkeys the built-in keys are used, which did not sign the stand-in's RDK
            assertFails(service.cli.run("-verify", bar.getPath()), "Cannot verify signature META-INF/RDK");
        }
    }

    @Test
    void missingSignaturesAndExpiredAuthorAreReported() throws Exception {
        try (Service service = new Service(root)) {
            assertEquals(0, service.register().code);
            // These two texts report a missing RDK signature and a missing author signature. The
            // later checks look for each one on its own.
            String noRdk = ERROR + Messages.getString("BarSigner.454");
            String noAuthor = ERROR + Messages.getString("BarSigner.456");

            // An unsigned archive still exits 0 but must report both missing signatures.
            Cli.Result unsigned = verify(service, Bars.make(new File(root, "unsigned.bar"), Bars.APP_MANIFEST));
            assertEquals(0, unsigned.code, unsigned.toString());
            assertTrue(unsigned.out.contains(noRdk) && unsigned.out.contains(noAuthor), unsigned.toString());
            assertTrue(unsigned.out.contains(ERROR + Messages.getString("BarSigner.240")), unsigned.toString());

            // A null manifest makes Bars.make write no MANIFEST.MF. Verification still runs and
            // reports that.
            Cli.Result noManifest = verify(service, Bars.make(new File(root, "nomanifest.bar"), null));
            assertEquals(0, noManifest.code, noManifest.toString());
            assertTrue(noManifest.out.contains(Messages.getString("BarSigner.233")), noManifest.toString());
            assertTrue(noManifest.out.contains(noRdk) && noManifest.out.contains(noAuthor), noManifest.toString());

            File authorOnly = Bars.make(new File(root, "author.bar"), Bars.APP_MANIFEST);
            // Only AUTHOR is signed, so the output must report RDK as missing but not the author.
            assertEquals(0, service.cli.run("-storepass", "secret1", authorOnly.getPath(), "AUTHOR").code);
            Cli.Result author = verify(service, authorOnly);
            assertEquals(0, author.code, author.toString());
            assertTrue(author.out.contains(noRdk) && !author.out.contains(noAuthor), author.toString());

            // an author keystore whose certificate expired a year ago
            File keystore = new File(root, "expired.p12");
            // The certificate starts two years back and lasts 300 days, so it has already expired.
            // redirectErrorStream merges stderr into stdout, so DISCARD throws both away and
            // keytool cannot block on a full pipe.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "author",
                "-dname", "CN=Example Co", "-keyalg", "EC", "-groupname", "secp521r1", "-sigalg", "SHA512withECDSA",
                "-startdate", "-2y", "-validity", "300").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // waitFor returns keytool's exit status, and 0 means the keystore was written.
            assertEquals(0, keytool.waitFor());
            File expired = Bars.make(new File(root, "expired.bar"), Bars.APP_MANIFEST);
            // -keystore makes the tool sign with the expired key instead of the one made at
            // registration.
            Cli.Result sign = service.cli.run("-keystore", keystore.getPath(), "-storepass", "secret1",
                expired.getPath());
            // Signing with an expired certificate still succeeds. The expiry only shows up when
            // the archive is verified.
            assertEquals(0, sign.code, sign.toString());
            Cli.Result result = verify(service, expired, "-verbose", "-certs");
            assertEquals(0, result.code, result.toString());
            // The output must carry the expiry notice and the dated line, and still print the
            // success text along with the warning.
            assertTrue(result.out.contains(Messages.getString("BarSigner.227")), result.toString());
            assertTrue(result.out.contains(before("BarSigner.253")), result.toString());
            assertTrue(result.out.contains(Messages.getString("BarSigner.235")), result.toString());
            assertTrue(result.out.contains(Messages.getString("BarSigner.236") + Messages.getString("BarSigner.241")),
                result.toString());
        }
    }

    /** Registers, makes a BAR with the manifest and signs it (RDK and AUTHOR unless targets are given). */
    private File signed(Service service, String name, String manifest, String... targets) throws Exception {
        // The helper registers on each call, so a test that calls it needs no register step of its
        // own.
        Cli.Result registered = service.register();
        assertEquals(0, registered.code, registered.toString());
        File bar = Bars.make(new File(root, name), manifest);
        // The arguments come out as -storepass secret1 <bar> followed by the targets. For example,
        // targets {PBDT, AUTHOR} give a length of 5, with the targets at indices 3 and 4.
        String[] args = new String[3 + targets.length];
        args[0] = "-storepass";
        args[1] = "secret1";
        args[2] = bar.getPath();
        System.arraycopy(targets, 0, args, 3, targets.length);
        Cli.Result result = service.cli.run(args);
        assertEquals(0, result.code, result.toString());
        return bar;
    }

    private static Cli.Result verify(Service service, File bar, String... options) throws Exception {
        // The archive path must come last. With options {-verbose, -certs} the array has length 6:
        // the options sit at 3 and 4 and the archive at 5.
        String[] args = new String[4 + options.length];
        args[0] = "-verify";
        args[1] = "-pubkeys";
        args[2] = service.keys.getPath();
        System.arraycopy(options, 0, args, 3, options.length);
        args[args.length - 1] = bar.getPath();
        return service.cli.run(args);
    }

    /**
     * A failure means exit code 1 plus the error prefix joined to the expected message.
     */
    private static void assertFails(Cli.Result result, String message) {
        assertEquals(1, result.code, result.toString());
        assertTrue(result.out.contains(ERROR + message), result.toString());
    }

    /** A bundle text up to its first argument. */
    private static String before(String key) {
        String text = Messages.getString(key);
        // A text with no '{' makes indexOf return -1, and substring then throws. So this helper
        // may only be used on keys that have an argument.
        return text.substring(0, text.indexOf('{'));
    }

    /** Copies the BAR's entries to a new file, with the named one replaced by text (or left out if null). */
    private File rewrite(File bar, String name, String entry, String text) throws Exception {
        File out = new File(root, name);
        // Each entry is rewritten as a new ZipEntry carrying only its name, so the original
        // timestamps and sizes are not kept. Entry order is kept. A name not in the archive leaves
        // the copy unchanged.
        try (ZipFile in = new ZipFile(bar); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                // A null text means the named entry is dropped from the copy.
                if (e.getName().equals(entry) && text == null) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(e.getName()));
                // Replacement text is written as UTF-8. Every other entry is copied byte for byte
                // from the source archive.
                zip.write(e.getName().equals(entry) ? text.getBytes(StandardCharsets.UTF_8)
                    : in.getInputStream(e).readAllBytes());
                zip.closeEntry();
            }
        }
        return out;
    }
}

package net.rim.device.codesigning.barsigner;

import static net.rim.device.codesigning.barsigner.Messages.getString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignTest {

    /**
     * DebugTokenTest reuses this marker of a completed signing.
     */
    static final String SIGNED = getString("BarSigner.1") + getString("BarSigner.343");

    @TempDir
    File root;

    @Test
    void signsWithRdkAndAuthorThroughTheService() throws Exception {
        try (Service service = new Service(root)) {
            assertEquals(0, service.register().code);
            File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST);
            // With no signer names given, the run signs with RDK and AUTHOR, as the blocks checked
            // below show.
            Cli.Result result = service.cli.run("-storepass", "secret1", bar.getPath());
            assertEquals(0, result.code, result.toString());
            assertTrue(result.out.contains(SIGNED), result.toString());
            for (String name : new String[] { "RDK.SF", "RDK.EC", "AUTHOR.SF", "AUTHOR.EC" }) {
                assertNotNull(Bars.entry(bar, "META-INF/" + name), name);
            }
            // Asset contents must survive the archive rewrite unchanged.
            assertEquals("binary of the app\n", Bars.entry(bar, "native/app"));
            assertEquals("read me\n", Bars.entry(bar, "native/readme.txt"));

            String manifest = Bars.entry(bar, "META-INF/MANIFEST.MF");
            // Each asset section gets an SHA-512 digest of its raw bytes, in the encoding sha512
            // produces; a blank CRLF line ends one section before the next asset's name.
            assertTrue(manifest.contains("Archive-Asset-Type: Qnx/Elf\r\nArchive-Asset-SHA-512-Digest: "
                + sha512("binary of the app\n".getBytes()) + "\r\n\r\nArchive-Asset-Name: native/readme.txt\r\n"
                + "Archive-Asset-SHA-512-Digest: " + sha512("read me\n".getBytes()) + "\r\n"), manifest);
            assertEquals("Example Co", value(manifest, "Package-Author"));
            // 86 is the unpadded Base64 length of a 64-byte hash: 512 bits over 6 bits per
            // character is 85.33, rounded up.
            assertEquals(86, value(manifest, "Package-Author-Certificate-Hash").length(), manifest);
            // Each id the signer wrote must also appear as a value in the service's
            // ids.properties, matched as =value followed by a newline.
            String ids = Files.readString(new File(service.dir, "ids.properties").toPath());
            for (String id : new String[] { "Package-Author-Id", "Package-Id", "Package-Version-Id", "Application-Id",
                                            "Application-Version-Id" }) {
                assertTrue(ids.contains("=" + value(manifest, id) + "\n"), id + "\n" + manifest);
            }

            Cli.Result verified = service.cli.run("-verify", "-pubkeys", service.keys.getPath(), bar.getPath());
            assertTrue(verified.out.contains(getString("BarSigner.1") + getString("BarSigner.235")), verified.toString());
        }
    }

    @Test
    void localSigningOptionsAndCertificateWarnings() throws Exception {
        Cli cli = new Cli(root);
        // A ten-year validity keeps this key clear of the expiry warnings tested below.
        String ec = keystore("ec.p12", "EC", "author", "-validity", "3650");
        File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST.replace("1.0.0.1", "1.0.0.65535"));
        byte[] before = Files.readAllBytes(bar.toPath());
        File out = new File(root, "out.bar");
        // -signedbar writes the result to out.bar and leaves app.bar byte-for-byte as before; with
        // these options the usual success line is absent.
        Cli.Result result = cli.run("-storetype", "x", "-verbose", "-suppress", "1", "-signedbar", out.getPath(),
            "-incrementPackageVersion", "-incrementApplicationVersion", "-keystore", ec, "-storepass", "secret1",
            bar.getPath(), "AUTHOR");
        assertEquals(0, result.code, result.toString());
        assertTrue(result.out.contains(getString("BarSigner.140")), result.toString());
        // Verbose output names each written entry after its message, with the signature block
        // listed before the asset.
        assertTrue(result.out.contains(getString("BarSigner.318") + "META-INF/AUTHOR.EC\n"
            + getString("BarSigner.330") + "native/app\n"), result.toString());
        assertFalse(result.out.contains(SIGNED), result.toString());
        assertArrayEquals(before, Files.readAllBytes(bar.toPath()));
        String manifest = Bars.entry(out, "META-INF/MANIFEST.MF");
        assertEquals("1.0.1.0", value(manifest, "Package-Version"));
        assertEquals("1.0.1.0", value(manifest, "Application-Version"));

        // -sigfile and -sigalg on a system package, which gets an empty section before its assets
        File system = Bars.make(new File(root, "system.bar"), "Archive-Manifest-Version: 1.3\r\n\r\n"
            + "Package-Type: system\r\nPackage-Name: com.example.os\r\nPackage-Version: 1.0.0.1\r\n\r\n");
        result = cli.run("-sigfile", "MYKEY", "-sigalg", "SHA256withECDSA", "-keystore", ec, "-storepass", "secret1",
            system.getPath(), "AUTHOR");
        assertTrue(result.out.contains(SIGNED), result.toString());
        assertTrue(Bars.entry(system, "META-INF/MANIFEST.MF")
            .contains("Package-Version: 1.0.0.1\r\n\r\n\r\nArchive-Asset-Name: native/app\r\n"));
        try (ZipFile zip = new ZipFile(system)) {
            // 1.2.840.10045.4.3.2 is the standard OID for ECDSA with SHA-256, matching -sigalg
            // SHA256withECDSA.
            CMSSignedData block = new CMSSignedData(zip.getInputStream(zip.getEntry("META-INF/MYKEY.EC")));
            assertEquals("1.2.840.10045.4.3.2", block.getSignerInfos().iterator().next().getEncryptionAlgOID());
        }

        // RSA keystores that expire within six months and have expired; the second signs over the first
        String[][] cases = { { "BarSigner.341", "-validity", "30" }, { "BarSigner.340", "-validity", "9", "-startdate", "-10d" } };
        // Each row is the expected warning key followed by keytool options; 9 days of validity
        // starting 10 days ago ends one day in the past.
        for (String[] c : cases) {
            String rsa = keystore(c[0] + ".p12", "RSA", "author", Arrays.copyOfRange(c, 1, c.length));
            result = cli.run("-keystore", rsa, "-storepass", "secret1", bar.getPath(), "AUTHOR");
            // The warning must come directly before the success line.
            assertTrue(result.out.contains(getString("BarSigner.236") + getString(c[0]) + "\n" + SIGNED), result.toString());
            // An RSA key yields a .RSA signature block instead of .EC, under the same AUTHOR name.
            assertNotNull(Bars.entry(bar, "META-INF/AUTHOR.RSA"));
        }
    }

    @Test
    void refusesTargetsKeystoresAndRegistrations() throws Exception {
        Cli cli = new Cli(root);
        String ec = keystore("ec.p12", "EC", "author", "-validity", "3650");
        String other = keystore("other.p12", "EC", "other");
        String bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST).getPath();
        // AUTHOR may not be combined with RDK or PBDT, and -sigfile may not be used with more than
        // one signer.
        assertFails(cli.run(bar, "AUTHOR", "RDK"), getString("BarSigner.452"));
        assertFails(cli.run(bar, "AUTHOR", "PBDT"), getString("BarSigner.453"));
        assertFails(cli.run("-sigfile", "MYKEY", bar, "RDK", "AUTHOR"), getString("BarSigner.104"));
        assertFails(cli.run("-keystore", ec, "-storepass", "wrong", bar, "AUTHOR"), getString("BarSigner.21"));
        // other.p12 holds only the alias other, so neither AUTHOR nor MYSIG finds a key.
        assertFails(cli.run("-keystore", other, "-storepass", "secret1", bar, "AUTHOR"),
            MessageFormat.format(getString("BarSigner.362"), "AUTHOR"));
        assertFails(cli.run("-keystore", other, "-storepass", "secret1", bar, "MYSIG"),
            MessageFormat.format(getString("BarSigner.363"), "MYSIG", "MYSIG"));
        // An RSA signature algorithm does not fit the EC key in ec.p12.
        assertFails(cli.run("-keystore", ec, "-storepass", "secret1", "-sigalg", "SHA1withRSA", bar, "AUTHOR"),
            getString("BarSigner.444"));
        // With no signer named and nothing registered, the default RDK has no database entry.
        assertFails(cli.run("-keystore", ec, "-storepass", "secret1", bar), getString("DbFile.1") + "RDK");

        // registered with a service that does not answer
        assertEquals(0, cli.run("-csksetup", "-cskpass", "secret1").code);
        // Port 1 on localhost is not served, so signing fails with the unreachable-service
        // messages in the order checked below.
        new DbFile(cli.storage().getPath(), "barsigner.db").saveEntry("RDK", "1", "http://localhost:1/", null, null);
        Cli.Result unreachable = cli.run("-keystore", ec, "-storepass", "secret1", bar);
        assertFails(unreachable, getString("BarSigner.303") + getString("ServerInteraction.4") + "\n"
            + getString("BarSigner.401") + getString("BarSigner.306") + "\n" + getString("BarSigner.202"));
    }

    @Test
    void aFailedWriteLeavesTheBarAsItWas() throws Exception {
        Cli cli = new Cli(root);
        String ec = keystore("ec.p12", "EC", "author", "-validity", "3650");
        File bar = Bars.make(new File(root, "app.bar"), Bars.APP_MANIFEST);
        byte[] before = Files.readAllBytes(bar.toPath());
        // the signed archive outgrows a 1 KiB file size limit
        Cli.Result result = cli.runWithFileLimit(1, "-keystore", ec, "-storepass", "secret1", bar.getPath(), "AUTHOR");
        assertFails(result, getString("BarSigner.303") + "java.io.IOException: File too large");
        assertArrayEquals(before, Files.readAllBytes(bar.toPath()));
        // No app.bar.sig may be left next to the input after the failed write.
        assertFalse(new File(root, "app.bar.sig").exists());
    }

    @Test
    void refusesArchivesAndVersions() throws Exception {
        Cli cli = new Cli(root);
        assertFails(cli.run("nothere.bar"), MessageFormat.format(getString("BarSigner.106"), "nothere.bar"));
        assertFails(run(cli, null), getString("BarSigner.233"));
        assertFails(run(cli, Bars.APP_MANIFEST.replace("Package-Type: application\r\n", "")),
            getString("BarSigner.281") + getString("BarSigner.101"));
        assertFails(run(cli, Bars.APP_MANIFEST.replace("Package-Name: com.example.app\r\n", "")),
            "Required attribute Package-Name is missing.");
        // This is the largest version, so either increment would overflow and is refused.
        String max = ": 65535.65535.65535.65535";
        assertFails(run(cli, Bars.APP_MANIFEST.replace("Package-Version: 1.0.0.1", "Package-Version" + max),
            "-incrementPackageVersion"), getString("BarSigner.450"));
        assertFails(run(cli, Bars.APP_MANIFEST.replace("Application-Version: 1.0.0.1", "Application-Version" + max),
            "-incrementApplicationVersion"), getString("BarSigner.451"));
    }

    /**
     * Options come first and the archive path last; each call makes its archive under the same
     * name, bad.bar.
     */
    private Cli.Result run(Cli cli, String manifest, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add(Bars.make(new File(root, "bad.bar"), manifest).getPath());
        return cli.run(args.toArray(new String[0]));
    }

    private static void assertFails(Cli.Result result, String message) {
        // all() is searched, so the message may be on either stream.
        assertEquals(1, result.code, result.toString());
        assertTrue(result.all().contains(message), result.toString());
    }

    /** Makes a PKCS#12 keystore (password secret1) with the JDK's keytool. */
    private String keystore(String name, String keyAlgorithm, String alias, String... options) throws Exception {
        File file = new File(root, name);
        // Runs keytool from the running JDK with a fixed alias, subject CN=X and store password;
        // the extra options such as -validity are appended after these.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-keyalg", keyAlgorithm, "-alias", alias, "-dname", "CN=X", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", "secret1"));
        command.addAll(Arrays.asList(options));
        // keytool output is discarded; only a zero exit code is required.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        return file.getPath();
    }

    /** The value of a manifest attribute, or null. */
    static String value(String manifest, String name) {
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(name) + ": ([^\r\n]*)").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    private static String sha512(byte[] bytes) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-512").digest(bytes));
    }
}

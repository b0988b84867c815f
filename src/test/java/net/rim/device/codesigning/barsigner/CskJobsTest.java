/*
 * Tests the CSK setup and delete commands and the key derivation, mostly by running BarSigner in
 * its own JVM under a temporary home and then inspecting the files it leaves. Each command test
 * checks the exit code and a localized message taken from Messages. The derivation test compares
 * Pbkdf2 with the JDK's PBKDF2WithHmacSHA512.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CskJobsTest {

    @TempDir
    File home;

    @Test
    void setupCreatesThenKeepsTheCskFile() throws Exception {
        Cli cli = new Cli(home);
        File data = new File(home, "data");
        data.mkdirs();
        // Passing -datadir puts barsigner.csk in that folder instead of the storage folder under
        // the home.
        Cli.Result first = cli.run("-csksetup", "-cskpass", "secret1", "-datadir", data.getPath());
        assertEquals(0, first.code, first.toString());
        // Success is checked through the bundle text under Helper.25, so the test follows any
        // wording change in the bundle.
        assertTrue(first.out.contains(Messages.getString("Helper.25")), first.toString());
        File csk = new File(data, "barsigner.csk");
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(csk)) {
            p.load(in);
        }
        assertEquals("2", p.getProperty("Version"));
        assertTrue(p.getProperty("Salt") != null && p.getProperty("PrivateKey") != null);

        // A second setup with the file already present must leave its bytes unchanged, which is
        // checked by comparing the contents as strings.
        byte[] before = Files.readAllBytes(csk.toPath());
        Cli.Result again = cli.run("-csksetup", "-cskpass", "secret1", "-datadir", data.getPath());
        assertTrue(again.out.contains(Messages.getString("Helper.24")), again.toString());
        assertEquals(new String(before), new String(Files.readAllBytes(csk.toPath())));

        // without -datadir the local storage folder is used
        assertEquals(0, cli.run("-csksetup", "-cskpass", "secret1").code);
        assertTrue(new File(cli.storage(), "barsigner.csk").isFile());
    }

    @Test
    void cskKeyIsTheStandardPbkdf2Key() throws Exception {
        // the CSK file's cipher key: 256 bytes, four HMAC-SHA512 blocks, 1000 iterations each
        byte[] salt = "8 bytes!".getBytes(StandardCharsets.US_ASCII);
        // The length is 256 * 8 because PBEKeySpec takes the key length in bits, while deriveKey
        // takes it in bytes.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(new PBEKeySpec("secret1".toCharArray(), salt, 1000, 256 * 8)).getEncoded();
        assertArrayEquals(expected, new Pbkdf2(MessageDigest.getInstance("SHA-512")).deriveKey("secret1", salt, 1000, 256));
    }

    @Test
    void deleteRemovesKeyAndRegistrations() throws Exception {
        Cli cli = new Cli(home);
        File data = new File(home, "data");
        data.mkdirs();
        cli.run("-csksetup", "-cskpass", "secret1", "-datadir", data.getPath());
        // A registration entry is written directly, so the delete run has a database to remove
        // along with the key.
        new DbFile(data.getPath(), "barsigner.db").saveEntry("RDK", "1", "http://localhost:1/", null, null);
        Cli.Result deleted = cli.run("-cskdelete", "-datadir", data.getPath());
        assertEquals(0, deleted.code, deleted.toString());
        assertTrue(deleted.out.contains(Messages.getString("Helper.23")), deleted.toString());
        assertFalse(new File(data, "barsigner.csk").exists());
        assertFalse(new File(data, "barsigner.db").exists());

        File empty = new File(home, "empty");
        empty.mkdirs();
        // Deleting where neither file exists must still exit 0.
        assertEquals(0, cli.run("-cskdelete", "-datadir", empty.getPath()).code);
    }

    @Test
    void setupRefusesMissingPasswordAndRegister() throws Exception {
        Cli cli = new Cli(home);
        Cli.Result noPass = cli.run("-csksetup");
        // Setup without -cskpass must exit 1 and print message BarSigner.145 on stderr.
        assertEquals(1, noPass.code);
        assertTrue(noPass.err.contains(Messages.getString("BarSigner.145")), noPass.toString());
        // Setup that also asks for -register with a CSJ file must be refused too, with exit 1 and
        // message BarSigner.10.
        Cli.Result withRegister = cli.run("-csksetup", "-cskpass", "a", "-register", "-csjpin", "1", "x.csj");
        assertEquals(1, withRegister.code);
        assertTrue(withRegister.err.contains(Messages.getString("BarSigner.10")), withRegister.toString());
    }
}

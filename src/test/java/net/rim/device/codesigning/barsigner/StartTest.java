/*
 * Checks the command-line entry points that need no service. -version must print the name and
 * 3.1.1. -help and an empty command line must print usage containing -register and -verify, exit
 * 0, and contain no exclamation mark. An unknown option must exit 1 and be named on err after the
 * unknown-option message.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    File home;

    @Test
    void versionUsageAndUnknownOption() throws Exception {
        Cli cli = new Cli(home);
        Cli.Result version = cli.run("-version");
        assertEquals(0, version.code, version.toString());
        assertTrue(version.out.contains("BarSigner") && version.out.contains("3.1.1"), version.toString());

        for (Cli.Result usage : new Cli.Result[] { cli.run("-help"), cli.run() }) {
            assertEquals(0, usage.code, usage.toString());
            assertTrue(usage.out.contains("-register") && usage.out.contains("-verify"), usage.toString());
            assertFalse(usage.all().contains("!"), usage.toString());
        }

        Cli.Result bogus = cli.run("-bogus");
        assertEquals(1, bogus.code);
        assertTrue(bogus.err.contains(Messages.getString("BarSigner.131") + "-bogus"), bogus.toString());
    }
}

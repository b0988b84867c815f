/*
 * Builds small BAR archives as zip files by hand and reads single entries back as UTF-8 text. make
 * writes the optional manifest, then any directory entries with empty bodies, then two fixed files
 * under native/. entry opens a finished archive to fetch one of those entries.
 */
package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Makes BAR archives by hand, as a user would, and reads entries back.
 */
class Bars {

    /**
     * The application manifest puts its sections between blank lines and ends every line in CRLF;
     * its asset section names native/app, which make always writes.
     */
    static final String APP_MANIFEST = "Archive-Manifest-Version: 1.3\r\n"
        + "Archive-Created-By: hand\r\n\r\n"
        + "Package-Type: application\r\n"
        + "Package-Name: com.example.app\r\n"
        + "Package-Version: 1.0.0.1\r\n\r\n"
        + "Application-Name: Example\r\n"
        + "Application-Version: 1.0.0.1\r\n\r\n"
        + "Archive-Asset-Name: native/app\r\n"
        + "Archive-Asset-Type: Qnx/Elf\r\n\r\n";

    /**
     * The debug-token manifest has a device id section and no application or asset section.
     */
    static final String TOKEN_MANIFEST = "Archive-Manifest-Version: 1.3\r\n"
        + "Archive-Created-By: hand\r\n\r\n"
        + "Package-Type: debug-token\r\n"
        + "Package-Name: com.example.token\r\n"
        + "Package-Version: 0.0.0.1\r\n\r\n"
        + "Debug-Token-Device-Id: 0x12345678\r\n\r\n";

    /** Makes a BAR with the manifest (none if null), the directory entries given and two files. */
    static File make(File file, String manifest, String... directories) throws IOException {
        // The linked map's insertion order sets the order in the zip: manifest first, then
        // directories, then the two files.
        Map<String, String> entries = new LinkedHashMap<String, String>();
        if (manifest != null) {
            entries.put("META-INF/MANIFEST.MF", manifest);
        }
        for (String directory : directories) {
            // A directory given twice collapses into one map key, so the zip never sees the same
            // entry name twice.
            entries.put(directory, "");
        }
        entries.put("native/app", "binary of the app\n");
        entries.put("native/readme.txt", "read me\n");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** An entry's text, or null when the archive lacks it. */
    static String entry(File bar, String name) throws IOException {
        try (ZipFile zip = new ZipFile(bar)) {
            ZipEntry e = zip.getEntry(name);
            // The null check avoids opening a stream for a missing name, and try-with-resources
            // closes the zip only after the text has been read.
            return e == null ? null : new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

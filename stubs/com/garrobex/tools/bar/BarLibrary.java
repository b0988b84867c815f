// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.garrobex.tools.bar.internal.manifest.Manifest;
import com.garrobex.tools.bar.internal.manifest.Section;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BarLibrary
{
    /**
     * Opens a BAR (zip) and reads its META-INF/MANIFEST.MF. When the archive has no manifest,
     * getManifest() of the result returns null. Throws IOException for an unreadable archive
     * or manifest.
     */
    public static IBar createBarFromArchive(File file) throws IOException
    {
        try (ZipFile zip = new ZipFile(file))
        {
            ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
            IManifest manifest = entry == null ? null : createManifest(zip.getInputStream(entry));
            return () -> manifest;
        }
    }

    /**
     * Reads a manifest as UTF-8 (a leading byte order mark is skipped). Lines end in CRLF,
     * LF or CR. "Name: value" lines are attributes (the value is what follows the first ':',
     * one leading space dropped); a line starting with a space continues the previous value,
     * that space dropped. A blank line ends the current section; a blank line with no
     * attributes before it since the last one gives an empty section. The last section
     * needs no blank line after it. Any other line throws an IOException naming it.
     */
    public static IManifest createManifest(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Manifest manifest = new Manifest();
        Section section = null;
        IAttribute last = null;
        String line;
        for (int number = 1; (line = reader.readLine()) != null; number++)
        {
            if (number == 1 && line.startsWith("\uFEFF"))
            {
                line = line.substring(1);
            }
            int colon = line.indexOf(':');
            if (line.isEmpty())
            {
                manifest.addSection(section == null ? new Section() : section);
                section = null;
                last = null;
            }
            else if (line.startsWith(" ") && last != null)
            {
                last.setValue(last.getValue() + line.substring(1));
            }
            else if (colon > 0 && !line.startsWith(" "))
            {
                String value = line.substring(colon + 1);
                last = new Attribute(line.substring(0, colon), value.startsWith(" ") ? value.substring(1) : value);
                if (section == null)
                {
                    section = new Section();
                }
                section.addAttribute(last);
            }
            else
            {
                throw new IOException("Invalid manifest line " + number + ": " + line);
            }
        }
        if (section != null)
        {
            manifest.addSection(section);
        }
        return manifest;
    }

    /**
     * Rules by package and signing type (the version is not used). UNSIGNED requires
     * Package-Name, Package-Version, Package-Type, and for applications Application-Name and
     * Application-Version. SIGNED also requires Package-Author, Package-Author-Certificate-Hash,
     * Package-Author-Id, Package-Id, Package-Version-Id, and for applications Application-Id
     * and Application-Version-Id. Package-Version and Application-Version must be four
     * dot-separated numbers from 0 to 65535. Debug tokens need a Debug-Token section.
     */
    public static IRuleSet getRuleSet(IVersion version, PackageType packageType, SigningType signingType)
    {
        boolean signed = signingType == SigningType.SIGNED;
        boolean application = packageType == PackageType.APPLICATION;
        List<String> required = new ArrayList<String>(Arrays.asList("Package-Name", "Package-Version", "Package-Type"));
        if (signed)
        {
            required.addAll(Arrays.asList("Package-Author", "Package-Author-Certificate-Hash",
                                          "Package-Author-Id", "Package-Id", "Package-Version-Id"));
        }
        if (application)
        {
            required.addAll(Arrays.asList("Application-Name", "Application-Version"));
        }
        if (application && signed)
        {
            required.addAll(Arrays.asList("Application-Id", "Application-Version-Id"));
        }
        return manifest ->
        {
            List<IResultMessage> messages = new ArrayList<IResultMessage>();
            for (String name : required)
            {
                String value = manifest.getAttributeValue(name);
                if (value == null || value.trim().isEmpty())
                {
                    messages.add(new Message("Required attribute " + name + " is missing."));
                }
                else if (name.endsWith("-Version") && !isFourPartVersion(value.trim()))
                {
                    messages.add(new Message("Attribute " + name + " has the invalid value \"" + value
                            + "\"; expected four dot-separated numbers from 0 to 65535."));
                }
            }
            if (packageType == PackageType.DEBUG_TOKEN && manifest.getSection("Debug-Token") == null)
            {
                messages.add(new Message("Required section Debug-Token is missing."));
            }
            return new ResultSet(messages);
        };
    }

    private static boolean isFourPartVersion(String value)
    {
        if (!value.matches("\\d{1,5}(\\.\\d{1,5}){3}"))
        {
            return false;
        }
        for (String part : value.split("\\."))
        {
            if (Integer.parseInt(part) > 65535)
            {
                return false;
            }
        }
        return true;
    }

    private static class Message implements IResultMessage
    {
        private final String text;

        Message(String text)
        {
            this.text = text;
        }

        public String getMessage()
        {
            return text;
        }

        public String toString()
        {
            return text;
        }
    }

    private static class ResultSet implements IResultSet
    {
        private final List<IResultMessage> messages;

        ResultSet(List<IResultMessage> messages)
        {
            this.messages = messages;
        }

        public boolean isValid()
        {
            return messages.isEmpty();
        }

        public List<IResultMessage> getMessages()
        {
            return messages;
        }
    }
}

// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * A BAR manifest (META-INF/MANIFEST.MF): a list of sections. The write format is
 * described in com.garrobex.tools.bar.internal.manifest.Manifest.
 */
public interface IManifest
{
    /** Archive-Manifest-Version as major.minor, or null when absent or not of that form. */
    IVersion getVersion();

    /** Package-Type (application, system, debug-token), or null when absent or unknown. */
    PackageType getPackageType();

    /** The manifest's own list of sections; changes to it change the manifest. */
    List<ISection> getSections();

    /** A new list of the sections with that name, in manifest order. */
    List<ISection> getSections(String name);

    /** The first section with that name, or null. */
    ISection getSection(String name);

    void addSection(ISection section);

    void removeSection(ISection section);

    /** The value of the first attribute with that name in any section, or null. */
    String getAttributeValue(String name);

    /** Sets the attribute in whichever section holds it, else adds it (see Manifest). */
    void setAttributeValue(String name, String value);

    IResultSet validate(IRuleSet ruleSet);

    void write(Writer writer) throws IOException;
}

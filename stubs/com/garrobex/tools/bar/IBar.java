// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

/**
 * An opened BAR archive.
 */
public interface IBar
{
    /** The archive's META-INF/MANIFEST.MF, or null when the archive has none. */
    IManifest getManifest();
}

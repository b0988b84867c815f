// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

/**
 * A manifest format version such as 1.3 (from Archive-Manifest-Version).
 */
public interface IVersion
{
    int getMajor();

    int getMinor();

    boolean isGreaterThanOrEqualTo(IVersion other);
}

// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

/**
 * Package-Type values: application, system, debug-token.
 */
public enum PackageType
{
    APPLICATION, SYSTEM, DEBUG_TOKEN
}

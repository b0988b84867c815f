// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

public enum SigningType
{
    SIGNED, UNSIGNED
}

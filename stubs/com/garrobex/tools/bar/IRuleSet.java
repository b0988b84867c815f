// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

/**
 * Checks a manifest; obtained from BarLibrary.getRuleSet.
 */
public interface IRuleSet
{
    IResultSet validate(IManifest manifest);
}

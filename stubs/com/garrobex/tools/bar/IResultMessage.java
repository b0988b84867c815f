// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

/**
 * One validation problem; toString() gives the same readable sentence as getMessage().
 */
public interface IResultMessage
{
    String getMessage();
}

// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * A manifest section: attributes in order, no blank line between them.
 * Attribute names are matched ignoring case.
 */
public interface ISection
{
    /** The prefix the attribute names share (see Section), or null for a section without one. */
    String getName();

    IAttribute getAttribute(String name);

    /** A copy of the attribute list, so callers may remove attributes while iterating it. */
    List<IAttribute> getAttributes();

    void addAttribute(IAttribute attribute);

    void removeAttribute(String name);

    boolean containsAttribute(String name);

    void setAttributeValue(String name, String value);

    /** Writes "Name: value\r\n" per attribute, then "\r\n". */
    void write(Writer writer) throws IOException;
}

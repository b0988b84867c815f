// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.ISection;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A manifest section. Its name follows from its attributes at each call: the '-'-separated
 * parts that all attribute names share at their start, or for a single attribute all parts
 * of its name but the last, cut to at most two parts. So Archive-Manifest-Version +
 * Archive-Created-By give "Archive"; Archive-Asset-Name + Archive-Asset-SHA-512-Digest give
 * "Archive-Asset"; Package-Type alone gives "Package"; Debug-Token-Device-Id alone gives
 * "Debug-Token". A section without attributes, or whose names share no first part, has
 * the name null.
 */
public class Section implements ISection
{
    private final List<IAttribute> attributes = new ArrayList<IAttribute>();

    public Section()
    {
    }

    public String getName()
    {
        String[] common = null;
        for (IAttribute attribute : attributes)
        {
            String[] parts = attribute.getName().split("-");
            if (common == null)
            {
                common = attributes.size() == 1 && parts.length > 1
                        ? Arrays.copyOf(parts, parts.length - 1) : parts;
                continue;
            }
            int k = 0;
            while (k < common.length && k < parts.length && common[k].equals(parts[k]))
            {
                k++;
            }
            common = Arrays.copyOf(common, k);
        }
        if (common == null || common.length == 0 || common[0].isEmpty())
        {
            return null;
        }
        return String.join("-", Arrays.copyOf(common, Math.min(2, common.length)));
    }

    public IAttribute getAttribute(String name)
    {
        for (IAttribute attribute : attributes)
        {
            if (attribute.getName().equalsIgnoreCase(name))
            {
                return attribute;
            }
        }
        return null;
    }

    public List<IAttribute> getAttributes()
    {
        return new ArrayList<IAttribute>(attributes);
    }

    public void addAttribute(IAttribute attribute)
    {
        attributes.add(attribute);
    }

    public void removeAttribute(String name)
    {
        attributes.removeIf(a -> a.getName().equalsIgnoreCase(name));
    }

    public boolean containsAttribute(String name)
    {
        return getAttribute(name) != null;
    }

    /** Sets the first attribute with that name, adding it at the end when missing. */
    public void setAttributeValue(String name, String value)
    {
        IAttribute attribute = getAttribute(name);
        if (attribute == null)
        {
            attributes.add(new Attribute(name, value));
        }
        else
        {
            attribute.setValue(value);
        }
    }

    public void write(Writer writer) throws IOException
    {
        for (IAttribute attribute : attributes)
        {
            writer.write(attribute.getName() + ": " + attribute.getValue() + "\r\n");
        }
        writer.write("\r\n");
    }
}

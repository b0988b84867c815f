// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.Version;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A BAR manifest. write() emits, for each section in order, each of its attributes in order
 * as name + ": " + value + "\r\n" (one space after the colon, value as stored, no line
 * wrapping however long), then one "\r\n" ending the section. An empty section thus writes a
 * lone "\r\n". Nothing else is written: no byte order mark, no trailing text. Encoded as UTF-8
 * by the callers, these are the bytes both sides of the signing service digest.
 * BarLibrary.createManifest reads this text back into the same sections, attributes and
 * values, empty sections included, so writing again gives the same bytes.
 */
public class Manifest implements IManifest
{
    private final List<ISection> sections = new ArrayList<ISection>();

    public Manifest()
    {
    }

    public IVersion getVersion()
    {
        String value = getAttributeValue("Archive-Manifest-Version");
        if (value == null || !value.trim().matches("\\d{1,9}\\.\\d{1,9}"))
        {
            return null;
        }
        String[] parts = value.trim().split("\\.");
        return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public PackageType getPackageType()
    {
        String value = getAttributeValue("Package-Type");
        for (PackageType type : PackageType.values())
        {
            if (value != null && type.name().replace('_', '-').equalsIgnoreCase(value.trim()))
            {
                return type;
            }
        }
        return null;
    }

    public List<ISection> getSections()
    {
        return sections;
    }

    public List<ISection> getSections(String name)
    {
        List<ISection> result = new ArrayList<ISection>();
        for (ISection section : sections)
        {
            if (name.equals(section.getName()))
            {
                result.add(section);
            }
        }
        return result;
    }

    public ISection getSection(String name)
    {
        List<ISection> found = getSections(name);
        return found.isEmpty() ? null : found.get(0);
    }

    public void addSection(ISection section)
    {
        sections.add(section);
    }

    public void removeSection(ISection section)
    {
        sections.remove(section);
    }

    public String getAttributeValue(String name)
    {
        for (ISection section : sections)
        {
            if (section.containsAttribute(name))
            {
                return section.getAttribute(name).getValue();
            }
        }
        return null;
    }

    /**
     * Sets the first attribute with that name in any section. When no section holds it, it is
     * added at the end of the first section whose name starts its name (Package-Author goes to
     * the Package section), else in a new section at the end of the manifest.
     */
    public void setAttributeValue(String name, String value)
    {
        for (ISection section : sections)
        {
            if (section.containsAttribute(name))
            {
                section.setAttributeValue(name, value);
                return;
            }
        }
        for (ISection section : sections)
        {
            if (section.getName() != null && name.startsWith(section.getName() + "-"))
            {
                section.setAttributeValue(name, value);
                return;
            }
        }
        Section section = new Section();
        section.setAttributeValue(name, value);
        sections.add(section);
    }

    public IResultSet validate(IRuleSet ruleSet)
    {
        return ruleSet.validate(this);
    }

    public void write(Writer writer) throws IOException
    {
        for (ISection section : sections)
        {
            section.write(writer);
        }
    }
}

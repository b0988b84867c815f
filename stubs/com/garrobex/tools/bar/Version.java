// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

public class Version implements IVersion
{
    private final int major;
    private final int minor;

    public Version(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public boolean isGreaterThanOrEqualTo(IVersion other)
    {
        return major != other.getMajor() ? major > other.getMajor() : minor >= other.getMinor();
    }

    public String toString()
    {
        return major + "." + minor;
    }
}

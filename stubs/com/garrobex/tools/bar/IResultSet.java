// Stand-in for the outside BAR manifest library (com.garrobex.tools.bar), which no registry serves.
package com.garrobex.tools.bar;

import java.util.List;

public interface IResultSet
{
    /** True when there are no messages. */
    boolean isValid();

    List<IResultMessage> getMessages();
}

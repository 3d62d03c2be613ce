// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

import java.util.Arrays;
import java.util.List;

public final class GridRow {
    private final List<Object> values;

    public GridRow(Object... values) { this.values = Arrays.asList(values); }

    /** The value in the column with this column number. */
    public Object getValue(int columnNumber) { return values.get(columnNumber); }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

public final class GridColumn {
    private final String name;
    private final int columnNumber;

    public GridColumn(String name, int columnNumber) {
        this.name = name;
        this.columnNumber = columnNumber;
    }

    public String getName() { return name; }
    public int getColumnNumber() { return columnNumber; }
}

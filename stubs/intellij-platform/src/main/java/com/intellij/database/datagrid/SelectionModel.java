// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

public final class SelectionModel {
    private volatile ModelIndex<GridRow> row = new ModelIndex<>(-1);
    private volatile ModelIndex<GridColumn> column = new ModelIndex<>(-1);

    public ModelIndex<GridRow> getSelectedRow() { return row; }
    public ModelIndex<GridColumn> getSelectedColumn() { return column; }

    public void select(int row, int column) {
        this.row = new ModelIndex<>(row);
        this.column = new ModelIndex<>(column);
    }
}

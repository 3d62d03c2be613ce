// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

import java.util.List;

/** Rows and columns of a grid, as stored or as edited. */
public final class GridModel {
    private final List<GridColumn> columns;
    private final List<GridRow> rows;

    public GridModel(List<GridColumn> columns, List<GridRow> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public GridColumn getColumn(ModelIndex<GridColumn> index) {
        return index != null && index.value >= 0 && index.value < columns.size() ? columns.get(index.value) : null;
    }

    public GridRow getRow(ModelIndex<GridRow> index) {
        return index != null && index.value >= 0 && index.value < rows.size() ? rows.get(index.value) : null;
    }
}

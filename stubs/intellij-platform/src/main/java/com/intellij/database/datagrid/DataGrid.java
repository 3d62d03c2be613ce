// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

import com.intellij.database.run.ui.DataAccessType;
import com.intellij.openapi.project.Project;

/** A table editor: its title (e.g. "schema:table [connection] "), stored and edited data, and selection. */
public final class DataGrid {
    private final Project project;
    private final String displayName;
    private final GridModel databaseData;
    private final GridModel dataWithMutations;
    private final SelectionModel selectionModel = new SelectionModel();

    public DataGrid(Project project, String displayName, GridModel databaseData, GridModel dataWithMutations) {
        this.project = project;
        this.displayName = displayName;
        this.databaseData = databaseData;
        this.dataWithMutations = dataWithMutations;
    }

    public Project getProject() { return project; }
    public String getDisplayName() { return displayName; }
    public SelectionModel getSelectionModel() { return selectionModel; }

    public GridModel getDataModel(DataAccessType type) {
        return type == DataAccessType.DATABASE_DATA ? databaseData : dataWithMutations;
    }
}

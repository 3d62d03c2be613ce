/*
 * Records a manual cell change in DatasourceEventsFactory whenever a data grid's content changes
 * and the change comes with a request place.
 */
package kz.zalvivo.plugins.metrics.listeners.datasource;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataGridListener;
import com.intellij.database.datagrid.GridRequestSource;

import kz.zalvivo.plugins.metrics.datasource.DatasourceEventsFactory;

import org.jetbrains.annotations.Nullable;

public class DataGridListenerImpl implements DataGridListener {
    @Override
    public void onContentChanged(DataGrid grid, @Nullable GridRequestSource.RequestPlace place) {
        // Content changes reported with a null place are ignored.
        if(place != null)
            DatasourceEventsFactory.recordManualCellChange(grid);
    }
}

/*
 * Forwards data grid content changes, with the grid itself, to
 * DatasourceEventsFactory.pushCellChangeEvent.
 */
package kz.zalvivo.plugins.metrics.listeners.datasource;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataGridListener;
import com.intellij.database.datagrid.GridRequestSource;

import kz.zalvivo.plugins.metrics.servers.DatasourceEventsFactory;

import org.jetbrains.annotations.Nullable;

public class DataGridListenerImpl implements DataGridListener {
    @Override
    public void onContentChanged(DataGrid grid, @Nullable GridRequestSource.RequestPlace requestPlace) {
        // Changes reported without a request place are skipped; only those with a non-null place
        // are forwarded.
        if (requestPlace != null) {
            DatasourceEventsFactory.pushCellChangeEvent(grid);
        }
    }
}

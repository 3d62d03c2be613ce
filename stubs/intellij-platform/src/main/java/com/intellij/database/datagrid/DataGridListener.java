// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

import com.intellij.util.messages.Topic;

/** Project-level events of data grids. */
public interface DataGridListener {
    Topic<DataGridListener> TOPIC = Topic.create("data grid events", DataGridListener.class);

    default void onContentChanged(DataGrid grid, GridRequestSource.RequestPlace place) {}
}

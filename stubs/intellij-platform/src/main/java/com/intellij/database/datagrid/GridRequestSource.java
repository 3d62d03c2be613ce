// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

public final class GridRequestSource {
    /** Where a grid request came from (an editor, a console, ...). */
    public interface RequestPlace {
    }

    private GridRequestSource() {}
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.run.ui;

public enum DataAccessType {
    DATABASE_DATA,
    DATA_WITH_MUTATIONS
}

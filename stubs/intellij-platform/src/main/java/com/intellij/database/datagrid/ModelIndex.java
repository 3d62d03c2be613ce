// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.datagrid;

/** A 0-based row or column index in a grid model. */
public final class ModelIndex<T> {
    final int value;

    public ModelIndex(int value) { this.value = value; }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.dataSource;

public final class DatabaseDriver {
    private final String name;

    public DatabaseDriver(String name) { this.name = name; }
    public String getName() { return name; }
}

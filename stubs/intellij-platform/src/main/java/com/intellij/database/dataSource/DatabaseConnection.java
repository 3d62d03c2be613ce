// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.dataSource;

public final class DatabaseConnection {
    private final DatabaseConnectionPoint connectionPoint;

    public DatabaseConnection(DatabaseConnectionPoint connectionPoint) { this.connectionPoint = connectionPoint; }
    public DatabaseConnectionPoint getConnectionPoint() { return connectionPoint; }
}

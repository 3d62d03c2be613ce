// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.dataSource;

public final class DatabaseConnectionPoint {
    private final String name;
    private final String url;
    private final DatabaseDriver databaseDriver;
    private final LocalDataSource dataSource;

    public DatabaseConnectionPoint(String name, String url, DatabaseDriver databaseDriver, LocalDataSource dataSource) {
        this.name = name;
        this.url = url;
        this.databaseDriver = databaseDriver;
        this.dataSource = dataSource;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public DatabaseDriver getDatabaseDriver() { return databaseDriver; }
    public LocalDataSource getDataSource() { return dataSource; }
}

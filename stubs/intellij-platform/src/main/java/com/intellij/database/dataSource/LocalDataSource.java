// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.dataSource;

public final class LocalDataSource {
    public static final class DriverVersion {
        public final String version;

        public DriverVersion(String version) { this.version = version; }
    }

    private final String username;
    private final DriverVersion driverVersion;

    public LocalDataSource(String username, String driverVersion) {
        this.username = username;
        this.driverVersion = new DriverVersion(driverVersion);
    }

    public String getUsername() { return username; }
    public DriverVersion getDriverVersion() { return driverVersion; }
}

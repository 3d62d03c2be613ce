/*
 * Records one datasource event as a ZalvivoMetricsEvent: the connection's title, database, host,
 * username and driver version, the event type, a script, a manual cell change, a timestamp and a
 * message. There is no validation, so any field may be null whatever eventType is, and each caller
 * decides which fields to fill.
 */
package kz.zalvivo.plugins.metrics.models.events;

import java.math.BigDecimal;

import kz.zalvivo.plugins.metrics.models.enums.DatasourceEventType;

public class DatasourceEvent implements ZalvivoMetricsEvent{
    private String datasourceTitle;
    private String database;
    private String host;
    private String datasourceUsername;
    private String driverVersion;
    private DatasourceEventType eventType;
    private String databaseScript;
    private DBManualCellChange dbManualCellChange;
    /**
     * A BigDecimal, so the value keeps its exact scale; this class fixes no unit for it.
     */
    private BigDecimal timestamp;
    private String message;

    public DatasourceEvent() {
    }

    public String getDatasourceTitle() {
        return datasourceTitle;
    }

    public void setDatasourceTitle(String datasourceTitle) {
        this.datasourceTitle = datasourceTitle;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDatasourceUsername() {
        return datasourceUsername;
    }

    public void setDatasourceUsername(String datasourceUsername) {
        this.datasourceUsername = datasourceUsername;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public void setDriverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
    }

    public DatasourceEventType getEventType() {
        return eventType;
    }

    public void setEventType(DatasourceEventType eventType) {
        this.eventType = eventType;
    }

    public String getDatabaseScript() {
        return databaseScript;
    }

    public void setDatabaseScript(String databaseScript) {
        this.databaseScript = databaseScript;
    }

    public BigDecimal getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(BigDecimal timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The accessors for dbManualCellChange use the name DbColumnUpdate, so bean-style tools see a
     * property called dbColumnUpdate rather than the field's name.
     */
    public DBManualCellChange getDbColumnUpdate() {
        return dbManualCellChange;
    }

    public void setDbColumnUpdate(DBManualCellChange dbManualCellChange) {
        this.dbManualCellChange = dbManualCellChange;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Kinds of datasource event stored in DatasourceEvent's eventType field.
 */
package kz.zalvivo.plugins.metrics.models.enums;

public enum DatasourceEventType {
    CONNECTION_SUCCESSFUL,
    CONNECTION_FAILED,
    DB_CELL_MANUAL_CHANGE,
    CONSOLE_QUERY,
}

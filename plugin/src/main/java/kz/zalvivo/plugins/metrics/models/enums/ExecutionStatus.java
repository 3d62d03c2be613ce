/*
 * Lifecycle stages of a run or debug execution: started, terminated or failed.
 */
package kz.zalvivo.plugins.metrics.models.enums;

public enum ExecutionStatus {
    STARTED, TERMINATED, FAILED
}

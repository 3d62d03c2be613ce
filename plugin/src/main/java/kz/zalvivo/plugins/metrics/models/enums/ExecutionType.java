/*
 * Whether an execution was launched as a plain run or under the debugger.
 */
package kz.zalvivo.plugins.metrics.models.enums;

public enum ExecutionType {
    RUN, DEBUG
}

/*
 * Jackson payload for one exception cause, filled only through setters; the annotated private
 * fields are serialized under their JSON names, and the trace goes out as an array of
 * StackTraceElement objects.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One cause of a reported exception: its class, message and trace.
 */
public class CauseExceptionDto {
    @JsonProperty("exceptionClassName")
    private String exceptionClassName;
    @JsonProperty("message")
    private String message;
    @JsonProperty("stackTrace")
    private StackTraceElement[] stackTrace;

    public void setExceptionClassName(String exceptionClassName) {
        this.exceptionClassName = exceptionClassName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }
}

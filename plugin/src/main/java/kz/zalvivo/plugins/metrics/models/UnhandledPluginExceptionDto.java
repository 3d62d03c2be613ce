/*
 * Describes one exception for reporting: its class name, message, stack frames, an array of
 * CauseExceptionDto, a timestamp, a login, the IDE name, the operating system and a flag. Every
 * field carries an explicit @JsonProperty, so its JSON key stays fixed even where the accessor
 * names differ, as with isIntellijErrorReport. The no-argument constructor leaves all references
 * null and the flag false, so a caller fills the fields through setters before using the object.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class UnhandledPluginExceptionDto {
    @JsonProperty("exceptionClassName")
    private String exceptionClassName;
    @JsonProperty("message")
    private String message;
    /**
     * setStackTrace stores the array by reference and getStackTrace returns that same array, so a
     * change made through either side is seen by both.
     */
    @JsonProperty("stackTrace")
    private StackTraceElement[] stackTrace;
    @JsonProperty("lastTimestamp")
    private BigDecimal lastTimestamp;
    @JsonProperty("login")
    private String login;
    @JsonProperty("fullIDEName")
    private String fullIDEName;
    @JsonProperty("userOS")
    private String userOS;
    @JsonProperty("isIntellijErrorReport")
    private boolean isIntellijErrorReport;
    /**
     * Shared like stackTrace: setCauses keeps the caller's array itself.
     */
    @JsonProperty("causes")
    private CauseExceptionDto[] causes;
    public UnhandledPluginExceptionDto() {
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public void setExceptionClassName(String exceptionClassName) {
        this.exceptionClassName = exceptionClassName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setLastTimestamp(BigDecimal lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setCauses(CauseExceptionDto[] causes) {
        this.causes = causes;
    }

    public BigDecimal getLastTimestamp() {
        return lastTimestamp;
    }

    public String getLogin() {
        return login;
    }

    public CauseExceptionDto[] getCauses() {
        return causes;
    }

    public String getFullIDEName() {
        return fullIDEName;
    }

    public void setFullIDEName(String fullIDEName) {
        this.fullIDEName = fullIDEName;
    }

    public boolean isIntellijErrorReport() {
        return isIntellijErrorReport;
    }

    public void setIntellijErrorReport(boolean intellijErrorReport) {
        isIntellijErrorReport = intellijErrorReport;
    }

    public String getUserOS() {
        return userOS;
    }

    public void setUserOS(String userOS) {
        this.userOS = userOS;
    }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.diagnostic;

public final class SubmittedReportInfo {
    public enum SubmissionStatus { NEW_ISSUE }

    private final SubmissionStatus status;

    public SubmittedReportInfo(SubmissionStatus status) { this.status = status; }
    public SubmissionStatus getStatus() { return status; }
}

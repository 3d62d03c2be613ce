// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.diagnostic;

import com.intellij.util.Consumer;

import java.awt.Component;

/** A plugin's error handler: the IDE offers it the errors its user chose to report. */
public abstract class ErrorReportSubmitter {
    public abstract String getReportActionText();

    public abstract boolean submit(IdeaLoggingEvent[] events, String additionalInfo, Component parentComponent,
                                   Consumer<? super SubmittedReportInfo> consumer);
}

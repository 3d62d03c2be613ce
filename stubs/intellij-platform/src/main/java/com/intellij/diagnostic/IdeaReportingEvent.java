// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.IdeaLoggingEvent;

/** The event the IDE hands to error handlers; its data is the message. */
public class IdeaReportingEvent extends IdeaLoggingEvent {
    public IdeaReportingEvent(AbstractMessage message) {
        super(String.valueOf(message.getThrowable()), message.getThrowable(), message);
    }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.diagnostic;

/** An error the IDE collected; {@link LogMessage} is the plain one. */
public abstract class AbstractMessage {
    public abstract Throwable getThrowable();
}

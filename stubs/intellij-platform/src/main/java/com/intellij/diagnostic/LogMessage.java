// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.diagnostic;

public final class LogMessage extends AbstractMessage {
    private final Throwable throwable;

    public LogMessage(Throwable throwable) { this.throwable = throwable; }

    @Override
    public Throwable getThrowable() { return throwable; }
}

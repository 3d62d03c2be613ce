// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.diagnostic;

public class IdeaLoggingEvent {
    private final String message;
    private final Throwable throwable;
    private final Object data;

    public IdeaLoggingEvent(String message, Throwable throwable) { this(message, throwable, null); }

    protected IdeaLoggingEvent(String message, Throwable throwable, Object data) {
        this.message = message;
        this.throwable = throwable;
        this.data = data;
    }

    public Throwable getThrowable() { return throwable; }
    public Object getData() { return data; }

    @Override
    public String toString() { return message; }
}

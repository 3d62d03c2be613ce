// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void setIndeterminate(boolean indeterminate);

    boolean isIndeterminate();

    void setFraction(double fraction);

    void setText(String text);

    boolean isCanceled();
}

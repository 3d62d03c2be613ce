// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.progress;

public interface Progressive {
    void run(ProgressIndicator indicator);
}

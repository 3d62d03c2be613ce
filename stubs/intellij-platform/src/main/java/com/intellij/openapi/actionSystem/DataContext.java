// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);
}

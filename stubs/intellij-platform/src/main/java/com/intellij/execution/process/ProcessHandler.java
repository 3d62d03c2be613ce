// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.execution.process;

/** A running process (the stand-in starts none; tests pass one in execution events). */
public class ProcessHandler {
}

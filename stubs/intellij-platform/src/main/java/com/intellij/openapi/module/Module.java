// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.module;

public final class Module {
    private final String name;

    Module(String name) { this.name = name; }
    public String getName() { return name; }

    @Override
    public String toString() { return "Module(" + name + ")"; }
}

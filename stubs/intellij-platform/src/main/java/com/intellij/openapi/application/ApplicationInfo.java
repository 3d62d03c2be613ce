// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.application;

public final class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    private ApplicationInfo() {}

    public static ApplicationInfo getInstance() { return INSTANCE; }
    public String getFullApplicationName() { return "ZalviVo Stand-in IDE " + getFullVersion(); }
    public String getFullVersion() { return "2024.1"; }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

/** Each project has one module, named after the project, holding the files under its base path. */
public final class ModuleUtilCore {
    private static final Map<Project, Module> MODULES = new WeakHashMap<>();

    private ModuleUtilCore() {}

    public static Module findModuleForFile(VirtualFile file, Project project) {
        if (file == null || project == null || project.getBasePath() == null
                || !file.toNioPath().startsWith(Path.of(project.getBasePath()))) {
            return null;
        }
        synchronized (MODULES) {
            return MODULES.computeIfAbsent(project, p -> new Module(p.getName()));
        }
    }
}

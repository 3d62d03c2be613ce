// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

/** A file on the local disk. */
public final class VirtualFile {
    private final Path path;

    public VirtualFile(Path path) { this.path = path.toAbsolutePath().normalize(); }
    public String getName() { return path.getFileName() == null ? path.toString() : path.getFileName().toString(); }
    public String getPath() { return path.toString().replace('\\', '/'); }
    public Path toNioPath() { return path; }

    @Override
    public boolean equals(Object o) { return o instanceof VirtualFile other && other.path.equals(path); }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "file://" + getPath(); }
}

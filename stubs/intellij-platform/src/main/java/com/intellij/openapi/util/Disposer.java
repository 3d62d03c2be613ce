// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

/** Disposes a parent together with the children registered under it (children first, newest first). */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

    private Disposer() {}

    /** A new, distinct disposable (an anonymous class: a non-capturing lambda would be one shared instance). */
    public static Disposable newDisposable() {
        return new Disposable() {
            @Override
            public void dispose() {}
        };
    }

    public static void register(Disposable parent, Disposable child) {
        synchronized (CHILDREN) {
            CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        }
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (CHILDREN) {
            children = CHILDREN.remove(disposable);
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        disposable.dispose();
    }
}

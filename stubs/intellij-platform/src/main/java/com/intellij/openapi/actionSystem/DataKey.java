// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
    private final String name;

    private DataKey(String name) { this.name = name; }
    public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }
    public String getName() { return name; }

    @SuppressWarnings("unchecked")
    public T getData(DataContext dataContext) { return dataContext == null ? null : (T) dataContext.getData(name); }
}

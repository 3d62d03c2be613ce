// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.util.messages;

/** A named channel on a {@link MessageBus}; subscribers and publishers meet by its listener interface. */
public final class Topic<L> {
    final String name;
    final Class<L> listenerClass;

    private Topic(String name, Class<L> listenerClass) {
        this.name = name;
        this.listenerClass = listenerClass;
    }

    public static <L> Topic<L> create(String name, Class<L> listenerClass) { return new Topic<>(name, listenerClass); }

    @Override
    public String toString() { return name + " (" + listenerClass.getName() + ")"; }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One bus per application and one per project. Subscribers are matched by the topic's listener
 * interface; a call published on a bus reaches its own subscribers and those of its child buses
 * (the application bus is the parent of every project bus), as in the IDE.
 */
public final class MessageBus {
    private final Map<Class<?>, List<Object>> subscribers = new ConcurrentHashMap<>();
    private final List<MessageBus> children = new CopyOnWriteArrayList<>();
    private final MessageBus parent;

    public MessageBus(MessageBus parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public MessageBusConnection connect() { return new MessageBusConnection(this); }

    /** A proxy that delivers each call, in order, to every subscriber of the topic. */
    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.listenerClass;
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "publisher of " + topic;
                };
            }
            Throwable failure = null;
            for (Object subscriber : collect(type, new java.util.ArrayList<>())) {
                try {
                    method.invoke(subscriber, args);
                } catch (InvocationTargetException e) {
                    failure = failure == null ? e.getCause() : failure;
                }
            }
            if (failure != null) {
                throw failure;
            }
            return null;
        });
    }

    /** Disposes this bus: it leaves its parent and drops its subscribers. */
    public void dispose() {
        if (parent != null) {
            parent.children.remove(this);
        }
        subscribers.clear();
    }

    private List<Object> collect(Class<?> type, List<Object> into) {
        into.addAll(subscribers.getOrDefault(type, List.of()));
        for (MessageBus child : children) {
            child.collect(type, into);
        }
        return into;
    }

    void subscribe(Topic<?> topic, Object handler) {
        subscribers.computeIfAbsent(topic.listenerClass, k -> new CopyOnWriteArrayList<>()).add(handler);
    }
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.console.session;

import com.intellij.database.console.client.VisibleDatabaseSessionClient;
import com.intellij.util.messages.Topic;

/** Project-level events of database sessions. */
public interface DatabaseSessionStateListener {
    Topic<DatabaseSessionStateListener> TOPIC = Topic.create("database session state", DatabaseSessionStateListener.class);

    default void clientAttached(VisibleDatabaseSessionClient client) {}
    default void clientDetached(VisibleDatabaseSessionClient client) {}
    default void clientReattached(VisibleDatabaseSessionClient client, DatabaseSession from, DatabaseSession to) {}
    default void renamed(DatabaseSession session) {}
    default void connected(DatabaseSession session) {}
    default void disconnected(DatabaseSession session) {}
    default void stateChanged(ChangeEvent event) {}

    final class ChangeEvent {
        public enum EventType { CHANGED }

        private final DatabaseSession session;
        private final EventType type;

        public ChangeEvent(DatabaseSession session, EventType type) {
            this.session = session;
            this.type = type;
        }

        public DatabaseSession getSession() { return session; }
        public EventType getType() { return type; }
    }
}

/*
 * Listens to database console session callbacks and acts on only one of them. When a session's
 * state changes and that state is finalized, the change event is handed to
 * DatasourceEventsFactory.pushConsoleQueryEvent. The attach, detach, reattach, rename, connect and
 * disconnect callbacks are accepted and ignored.
 */
package kz.zalvivo.plugins.metrics.listeners.datasource;

import com.intellij.database.console.client.VisibleDatabaseSessionClient;
import com.intellij.database.console.session.DatabaseSession;
import com.intellij.database.console.session.DatabaseSessionStateListener;

import kz.zalvivo.plugins.metrics.servers.DatasourceEventsFactory;

import org.jetbrains.annotations.NotNull;

public class DBRequestListener implements DatabaseSessionStateListener {
    @Override
    public void clientAttached(@NotNull VisibleDatabaseSessionClient visibleDatabaseSessionClient) {
    }

    @Override
    public void clientDetached(@NotNull VisibleDatabaseSessionClient visibleDatabaseSessionClient) {

    }

    @Override
    public void clientReattached(@NotNull VisibleDatabaseSessionClient visibleDatabaseSessionClient, @NotNull DatabaseSession databaseSession, @NotNull DatabaseSession databaseSession1) {

    }

    @Override
    public void renamed(@NotNull DatabaseSession databaseSession) {

    }

    @Override
    public void connected(@NotNull DatabaseSession databaseSession) {

    }

    @Override
    public void disconnected(@NotNull DatabaseSession databaseSession) {

    }

    @Override
    public void stateChanged(@NotNull ChangeEvent changeEvent) {
        var isDone = changeEvent.getSession().getState().isFinalized();
        // Both conditions must hold. A CHANGED event on a session that is not yet finalized pushes
        // nothing, and neither does any other event type on a finalized session, so intermediate
        // state changes are never reported.
        if (changeEvent.getType().equals(ChangeEvent.EventType.CHANGED) && isDone) {
            DatasourceEventsFactory.pushConsoleQueryEvent(changeEvent);
        }
    }
}

/*
 * Turns database console session state changes into recorded datasource events. Only stateChanged
 * acts: it forwards the change event to DatasourceEventsFactory when it is a CHANGED event and the
 * session's state reports itself finalized. The attach, detach, reattach, rename, connect and
 * disconnect callbacks are ignored.
 */
package kz.zalvivo.plugins.metrics.listeners.datasource;

import com.intellij.database.console.client.VisibleDatabaseSessionClient;
import com.intellij.database.console.session.DatabaseSession;
import com.intellij.database.console.session.DatabaseSessionStateListener;

import kz.zalvivo.plugins.metrics.datasource.DatasourceEventsFactory;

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
        // The finalized flag is read for every event, before the type check, so getSession and
        // getState run even for events that are not CHANGED.
        boolean isFinalized = changeEvent.getSession().getState().isFinalized();
        if (changeEvent.getType().equals(ChangeEvent.EventType.CHANGED) && isFinalized)
            DatasourceEventsFactory.recordSessionChange(changeEvent);
    }


}

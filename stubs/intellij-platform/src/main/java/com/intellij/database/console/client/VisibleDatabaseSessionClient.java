// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.database.console.client;

/** A console or grid attached to a database session. */
public interface VisibleDatabaseSessionClient {
}

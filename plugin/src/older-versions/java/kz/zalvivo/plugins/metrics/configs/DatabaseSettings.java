/*
 * Datasource-event settings that supply the file prefix and host-less API path used by the
 * inherited queue-file and event-sending methods.
 */
package kz.zalvivo.plugins.metrics.configs;

import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;

public class DatabaseSettings extends AbstractEventServerSettings<DatasourceEvent> {

    private static final String DB = "_db";

    public DatabaseSettings(String domain) {
        super(domain);
    }

    @Override
    public String getFileEventPrefix() {
        // getQueueFile passes this to the superclass as the file prefix.
        return DB;
    }

    @Override
    public String getApiUrlWithoutHost() {
        return "/v2/datasource";
    }
}

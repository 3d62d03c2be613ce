/*
 * Holds three optional settings (a git toggle, a visualization URL and a zone id string), each
 * null until its setter runs.
 */
package kz.zalvivo.plugins.metrics.models;

public class ServerSettingsDto {
    /**
     * A boxed Boolean, so a missing value stays null rather than becoming false; callers must
     * check for null before unboxing it.
     */
    private Boolean gitEnabled;
    private String visualizationUrl;
    private String serverZoneId;

    public ServerSettingsDto() {

    }

    public Boolean getGitEnabled() {
        return gitEnabled;
    }

    public void setGitEnabled(Boolean gitEnabled) {
        this.gitEnabled = gitEnabled;
    }

    public String getVisualizationUrl() {
        return visualizationUrl;
    }

    public void setVisualizationUrl(String visualizationUrl) {
        this.visualizationUrl = visualizationUrl;
    }

    public String getServerZoneId() {
        return serverZoneId;
    }

    public void setServerZoneId(String serverZoneId) {
        this.serverZoneId = serverZoneId;
    }
}

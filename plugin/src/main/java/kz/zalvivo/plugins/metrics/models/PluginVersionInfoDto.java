/*
 * Carries one version string; Jackson maps the field to the JSON key "pluginVersion", though its
 * accessors are named getVersion and setVersion.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PluginVersionInfoDto {

    @JsonProperty("pluginVersion")
    private String pluginVersion;

    public String getVersion() {
        return pluginVersion;
    }

    public void setVersion(String version) {
        this.pluginVersion = version;
    }
}

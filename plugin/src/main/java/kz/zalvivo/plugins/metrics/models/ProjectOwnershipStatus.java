/*
 * Pairs a project name with a belongs-to-company flag; the flag's JSON key is "isBelongsToCompany"
 * while its accessors are isBelongs and setBelongs, and it is false until set.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectOwnershipStatus {

    private String projectName;

    @JsonProperty("isBelongsToCompany")
    private boolean isBelongs;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public boolean isBelongs() {
        return isBelongs;
    }

    public void setBelongs(boolean belongs) {
        isBelongs = belongs;
    }
}

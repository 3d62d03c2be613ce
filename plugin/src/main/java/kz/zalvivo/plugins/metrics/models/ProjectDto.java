/*
 * Holds one flag saying whether a project belongs to the company, kept under the JSON key
 * "isProjectBelongsToCompany"; as a primitive it is false until set.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectDto {
    @JsonProperty("isProjectBelongsToCompany")
    private boolean isProjectBelongsToCompany;

    public boolean isProjectBelongsToCompany() {
        return isProjectBelongsToCompany;
    }

    public void setProjectBelongsToCompany(boolean projectBelongsToCompany) {
        isProjectBelongsToCompany = projectBelongsToCompany;
    }
}

/*
 * Wraps a list of ProjectActivityDto under the JSON key "activities"; the field has package access
 * and stays null until set.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ProjectActivityListDto {

    @JsonProperty("activities")
    List<ProjectActivityDto> activities;

    public List<ProjectActivityDto> getActivities() {
        return activities;
    }

    public void setActivities(List<ProjectActivityDto> activities) {
        this.activities = activities;
    }

}

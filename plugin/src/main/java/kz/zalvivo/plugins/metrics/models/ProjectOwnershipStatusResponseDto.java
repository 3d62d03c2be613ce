/*
 * Wraps a list of ProjectOwnershipStatus entries; the list is stored as given and stays null until
 * setProjects is called.
 */
package kz.zalvivo.plugins.metrics.models;

import java.util.List;

public class ProjectOwnershipStatusResponseDto {

    private List<ProjectOwnershipStatus> projects;

    public List<ProjectOwnershipStatus> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectOwnershipStatus> projects) {
        this.projects = projects;
    }
}

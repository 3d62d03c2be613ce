/*
 * Describes time spent in one project: its project, git and module names, the time as a string and
 * a list of LanguageDto entries, each under a fixed @JsonProperty key. ProjectActivityListDto
 * groups several of these. Every field is null until its setter runs, and the list is kept by
 * reference, not copied.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ProjectActivityDto {

    @JsonProperty("projectName")
    private String projectName;

    @JsonProperty("gitName")
    private String gitName;

    @JsonProperty("moduleName")
    private String moduleName;

    /**
     * Kept as an unparsed string; callers that compare or sum times must convert it first.
     */
    @JsonProperty("timeSpent")
    private String timeSpent;

    @JsonProperty("languagesUsed")
    private List<LanguageDto> languagesUsed;


    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getTimeSpent() {
        return timeSpent;
    }

    public String getGitName() {
        return gitName;
    }

    public void setGitName(String gitName) {
        this.gitName = gitName;
    }

    public void setTimeSpent(String timeSpent) {
        this.timeSpent = timeSpent;
    }

    public List<LanguageDto> getLanguagesUsed() {
        return languagesUsed;
    }

    public void setLanguagesUsed(List<LanguageDto> languagesUsed) {
        this.languagesUsed = languagesUsed;
    }

}

/*
 * Carries a username with total and bonus time figures, all kept as unparsed strings, so any
 * arithmetic needs the caller to parse them first; the @JsonProperty keys match the field names.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserQuickDateDto {
    @JsonProperty("totalTimeSpent")
    private String totalTimeSpent;

    @JsonProperty("bonusTime")
    private String bonusTime;

    @JsonProperty("username")
    private String username;

    public String getTotalTimeSpent() {
        return totalTimeSpent;
    }

    public void setTotalTimeSpent(String totalTimeSpent) {
        this.totalTimeSpent = totalTimeSpent;
    }

    public String getBonusTime() {
        return bonusTime;
    }

    public void setBonusTime(String bonusTime) {
        this.bonusTime = bonusTime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

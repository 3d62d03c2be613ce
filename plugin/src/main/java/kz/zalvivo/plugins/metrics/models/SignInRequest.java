/*
 * Sign-in body that is filled through setters and serialized by Jackson, each private field under
 * the JSON name in its annotation. There are no getters, so the annotations are what expose the
 * fields. SignInRequestV2 extends it with companyLogin.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the sign-in request.
 */
public class SignInRequest {
    @JsonProperty("username")
    private String username;
    @JsonProperty("password")
    private String password;
    /**
     * userTimeZone and systemTimeZone are separate fields, so a chosen zone and the machine's zone
     * can be sent side by side.
     */
    @JsonProperty("userTimeZone")
    private String userTimeZone;
    @JsonProperty("systemTimeZone")
    private String systemTimeZone;
    @JsonProperty("ipAddress")
    private String ipAddress;
    @JsonProperty("macAddress")
    private String macAddress;
    @JsonProperty("country")
    private String country;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    public void setSystemTimeZone(String systemTimeZone) {
        this.systemTimeZone = systemTimeZone;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}

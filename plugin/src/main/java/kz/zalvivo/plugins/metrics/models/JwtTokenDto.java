/*
 * Jackson fills the private token field from the JSON key token, so no setter is needed.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token from the sign-in answer.
 */
public class JwtTokenDto {
    @JsonProperty("token")
    private String token;

    public String getToken() {
        return token;
    }
}

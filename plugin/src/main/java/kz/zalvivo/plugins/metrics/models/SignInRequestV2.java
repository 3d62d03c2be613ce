package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sign-in request that also names the company.
 */
public class SignInRequestV2 extends SignInRequest {
    @JsonProperty("companyLogin")
    private String companyLogin;

    public void setCompanyLogin(String companyLogin) {
        this.companyLogin = companyLogin;
    }
}

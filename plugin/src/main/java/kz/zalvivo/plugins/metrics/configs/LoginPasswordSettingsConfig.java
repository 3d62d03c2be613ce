/*
 * Holds one server's plugin settings, with email and token excluded from the bean's XML
 * serialization and written to the IDE password safe under the URL's host instead. Both full
 * constructors assign every field and only then store the credentials, because the safe key is
 * derived from url and must already be set. getEmail and getToken ignore their fields and read the
 * credentials back through the metrics storage on each call, so they reflect the safe rather than
 * the values passed in. The no-argument constructor leaves every field null.
 */
package kz.zalvivo.plugins.metrics.configs;

import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.util.xmlb.annotations.Transient;

import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;

public class LoginPasswordSettingsConfig {
    public String url;
    /**
     * Skipped by XML serialization; the persisted copy lives in the password safe, written by
     * setCredentials.
     */
    @Transient
    public String email;

    @Transient
    public String token;
    public String timezone;
    public String serverZoneId;
    public String visualizationUrl;
    public Boolean statusBarEnabled;
    public Boolean gitEnabled;
    public Boolean debug;
    public String companyLogin;

    public LoginPasswordSettingsConfig() {
    }


    /**
     * Leaves companyLogin null, unlike the ten-argument constructor.
     */
    public LoginPasswordSettingsConfig(String url,
                                       String email,
                                       String token,
                                       String timezone,
                                       String serverZoneId,
                                       String visualizationUrl,
                                       boolean statusBarEnabled,
                                       boolean gitEnabled, boolean debug
    ) {
        this.url = url;
        this.email = email;
        this.token = token;
        this.timezone = timezone;
        this.serverZoneId = serverZoneId;
        this.visualizationUrl = visualizationUrl;
        this.statusBarEnabled = statusBarEnabled;
        this.gitEnabled = gitEnabled;
        this.debug = debug;
        setCredentials(email, token);
    }

    public LoginPasswordSettingsConfig(
            String url,
            String email,
            String token,
            String timezone,
            String serverZoneId,
            String visualizationUrl,
            boolean statusBarEnabled,
            boolean gitEnabled,
            boolean debug,
            String companyLogin
    ) {
        this.url = url;
        this.email = email;
        this.token = token;
        this.timezone = timezone;
        this.serverZoneId = serverZoneId;
        this.visualizationUrl = visualizationUrl;
        this.statusBarEnabled = statusBarEnabled;
        this.gitEnabled = gitEnabled;
        this.debug = debug;
        // Null becomes the empty string and other values are trimmed, so "  acme " is stored as
        // "acme".
        this.companyLogin = companyLogin == null ? "" : companyLogin.trim();
        setCredentials(email, token);
    }



    public String getUrl() {
        return url;
    }

    /**
     * Both credential getters query storage on every call, so each use costs one credential
     * lookup.
     */
    public String getEmail() {
        Credentials credentials = ZalviVoMetricsStorage.loadCredentials(url);
        return credentials.getUserName();
    }
    public String getToken() {

        Credentials credentials = ZalviVoMetricsStorage.loadCredentials(url);
        return credentials.getPasswordAsString();
    }

    public String getTimezone() {
        return timezone;
    }

    public String getServerZoneId() {
        return serverZoneId;
    }

    public String getVisualizationUrl() {
        return visualizationUrl;
    }

    public Boolean isStatusBarEnabled() {
        return statusBarEnabled;
    }

    public Boolean isGitEnabled() {
        return gitEnabled;
    }

    public Boolean getDebug() {
        return debug;
    }

    public String getCompanyLogin() {
        return companyLogin;
    }

    private void setCredentials(String email, String token) {
        PasswordSafe.getInstance().set(ZalviVoMetricsStorage.createCredentialAttributes(ServerConfig.extractHost(url)), new Credentials(email, token));
    }
}

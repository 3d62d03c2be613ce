/*
 * Drives the login dialog through its fields, doValidate and doOKAction rather than through
 * clicks. A successful login does three things: it registers the server under its host, stores the
 * login and token as credentials keyed by the URL, and adds a status bar widget whose id is the
 * host. A bad URL or password fails validation and registers nothing.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.wm.WindowManager;

import java.util.List;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.storage.ZalviVoMetricsStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class LoginDialogTest {
    private LoginDialog dialog;

    /**
     * Each test starts from an empty registry with a valid URL, login and password already filled
     * in.
     */
    @BeforeEach
    void openDialog() throws Exception {
        TestIde.removeAllServers();
        dialog = new LoginDialog(PROJECT);
        dialog.urlField.setText(TestIde.URL);
        dialog.loginField.setText(TestIde.LOGIN);
        dialog.passwordField.setText(TestIde.PASSWORD);
    }

    @Test
    void loginRegistersTheServerStoresItsCredentialsAndAddsItsWidget() throws Exception {
        assertNull(dialog.doValidate());
        // The OK action ends by showing an information dialog, which closingDialogs closes and
        // reports by title.
        assertEquals(List.of("Information about project statuses"), TestIde.closingDialogs(1, () -> {
            dialog.doOKAction();
            return null;
        }));

        ServerConfig server = ServerRegistry.getServer("127.0.0.1");
        assertEquals(TestIde.URL, server.getUrl());
        assertEquals(TestIde.LOGIN, ZalviVoMetricsStorage.loadCredentials(TestIde.URL).getUserName());
        // The stored password is the server token, not the typed password.
        assertEquals(server.getToken(), ZalviVoMetricsStorage.loadCredentials(TestIde.URL).getPasswordAsString());
        assertNotNull(server.getToken());
        assertNotNull(WindowManager.getInstance().getStatusBar(PROJECT).getWidget("127.0.0.1"));
    }

    @Test
    void anInvalidUrlOrAWrongPasswordIsRefused() {
        // A URL without a scheme is refused before any login is tried.
        dialog.urlField.setText("127.0.0.1:8089");
        assertEquals("Invalid url.", dialog.doValidate().message);
        dialog.urlField.setText(TestIde.URL);
        // With the URL valid again only the password is wrong, so this refusal comes from the
        // login check.
        dialog.passwordField.setText("wrong");
        assertEquals("Invalid login or password.", dialog.doValidate().message);
        assertEquals(0, ServerRegistry.getServerKeys().length);
    }
}

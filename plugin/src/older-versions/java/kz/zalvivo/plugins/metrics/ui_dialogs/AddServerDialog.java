/*
 * Reuses the login form to register one more server. It relabels the form and rejects a URL that
 * is already in the registry before the login form's own URL and credential checks run.
 */
package kz.zalvivo.plugins.metrics.ui_dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.Arrays;

import kz.zalvivo.plugins.metrics.datasource.ServerRegistry;

import org.jetbrains.annotations.Nullable;

class AddServerDialog extends LoginDialog {
    protected AddServerDialog(@Nullable Project project) {
        super(project);
        setTitle("Add Server");
        setOKButtonText("Add");
    }

    @Override
    protected ValidationInfo doValidate() {
        boolean registered = isServerRegistered(serverUrlField.getText());
        if (registered) {
            return new ValidationInfo("Server already registered", serverUrlField);
        }
        return super.doValidate();
    }

    /**
     * Compares the URL with equals against each entry the registry returns, so only an identical
     * string counts as registered.
     */
    protected boolean isServerRegistered(String url) {
        return Arrays.asList(ServerRegistry.getServerUrls()).contains(url);
    }
}

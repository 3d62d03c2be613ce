/*
 * Login dialog for adding a further server: it relabels the title and button, and rejects an
 * already registered URL before the parent's checks run.
 */
package kz.zalvivo.plugins.metrics.dialogs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.Arrays;

import kz.zalvivo.plugins.metrics.servers.ServerRegistry;

import org.jetbrains.annotations.Nullable;

class AddServerDialog extends LoginDialog {

    protected AddServerDialog(@Nullable Project project) {
        super(project);
        setTitle("Add Server");
        setOKButtonText("Add");
    }

    @Override
    protected ValidationInfo doValidate() {
        String url = urlField.getText().trim();
        if (isServerRegistered(url)) {
            return new ValidationInfo("Server already registered", urlField);
        }

        return super.doValidate();
    }
    
    protected boolean isServerRegistered(String url) {
        return (Arrays.asList(ServerRegistry.getServerUrls()).contains(url));
    }
}

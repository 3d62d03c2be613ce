/*
 * Menu action for the plugin settings. If any server is registered, it opens the settings dialog
 * for the first one; otherwise it opens the login dialog.
 */
package kz.zalvivo.plugins.metrics.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.dialogs.LoginDialog;
import kz.zalvivo.plugins.metrics.dialogs.ServerSettingsDialog;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;

public class Menu extends AnAction {
    public Menu() {
        super("ZalviVoMetrics Settings");
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        // A null server means no server is registered, which sends the user to the login dialog.
        ServerConfig server = ServerRegistry.getFirstServer();
        if (server != null) {
            ServerSettingsDialog serverSettingsDialog = new ServerSettingsDialog(project, server);
            serverSettingsDialog.show();
        } else {
            LoginDialog dialog = new LoginDialog(project);
            dialog.show();
        }
    }
}

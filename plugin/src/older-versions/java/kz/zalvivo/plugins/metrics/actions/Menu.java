/*
 * Adds a ZalviVoMetrics Settings action that edits the first registered server's settings, or
 * opens the login dialog when no server is registered yet.
 */
package kz.zalvivo.plugins.metrics.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import kz.zalvivo.plugins.metrics.datasource.ServerRegistry;
import kz.zalvivo.plugins.metrics.ui_dialogs.LoginDialog;
import kz.zalvivo.plugins.metrics.ui_dialogs.ServerSettingsDialog;
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;

public class Menu extends AnAction {

    public Menu() {
        super("ZalviVoMetrics Settings");
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // The project may be null when the action runs outside a project; it is passed to either
        // dialog as is.
        Project project = e.getProject();
        MetricsConfig config = ServerRegistry.first();
        if (config != null) {
            new ServerSettingsDialog(project, config).show();
        } else {
            new LoginDialog(project).show();
        }
    }
}

/*
 * Shows, in the status bar, one server's total time for today and an icon for the current
 * project's status on that server. The panel is built lazily in getComponent, and updateStatus
 * calls methods on it directly, so getComponent must run first. While the server reports it is
 * running, the widget shows the indexing icon with no text. Otherwise it fetches today's time
 * through ApiClient and the project status through ZalviVoMetrics. Clicking the panel looks up the
 * server by serverId and opens its visualization URL.
 */
package kz.zalvivo.plugins.metrics.widgets;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.util.ui.JBUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.update.RepoPathParser;
import kz.zalvivo.plugins.metrics.utils.TimeConverterUtils;
import kz.zalvivo.plugins.metrics.models.enums.ProjectStatus;

import org.apache.commons.collections.map.MultiValueMap;
import org.jetbrains.annotations.NotNull;

public class ZalviVoStatusbarWidget implements CustomStatusBarWidget {
    public static final String WIDGET_ID = "ZalviVoStatusbarWidget";
    private final Project project;
    private final JLabel timeLabel;
    private final JLabel iconLabel;
    private JPanel panel;
    private final String serverId;

    public ZalviVoStatusbarWidget(Project project, String serverId) {
        this.project = project;
        this.serverId = serverId;
        this.timeLabel = new JLabel();
        // The loading icon stays until the first updateStatus call replaces it.
        this.iconLabel = new JLabel(ZalviVoStatusBarFactory.LOADING_ICON);
    }

    @Override
    public JComponent getComponent() {
        if (this.panel == null) {
            this.panel = new JPanel();
            this.panel.add(iconLabel);
            this.panel.add(timeLabel);
            this.panel.setToolTipText("Loading");
            // Both colours are read once, when the panel is created, and reused for every hover.
            var idleColor = JBUI.CurrentTheme.StatusBar.BACKGROUND;
            var hoverColor = JBUI.CurrentTheme.StatusBar.Widget.HOVER_BACKGROUND;
            this.panel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The server is looked up on every click, so the URL follows whatever the
                    // registry currently holds for serverId.
                    ZalviVoMetrics.openDashboardWebsite(ServerRegistry.getServer(serverId).getVisualizationUrl());
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    ZalviVoStatusbarWidget.this.panel.setBackground(hoverColor);
                    super.mouseEntered(e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    ZalviVoStatusbarWidget.this.panel.setBackground(idleColor);
                    super.mouseExited(e);
                }
            });
        }
        return this.panel;
    }

    public void updateStatus(ServerConfig config) {
        // A null config leaves the widget as it was.
        if (config == null) {
            return;
        }
        if (config.isRunning()) {
            iconLabel.setIcon(ZalviVoStatusBarFactory.INDEXING_ICON);
            timeLabel.setText("");
            this.panel.setToolTipText("Uploading data to the server");
        } else {
            this.panel.setToolTipText("");
            // Because the project icon is set again after the time update, the final icon always
            // comes from the project status. This overrides the inactive icon that a failed time
            // fetch sets.
            updateProjectIcon(project, config);
            updateTimeCounter(config);
            updateProjectIcon(project, config);
        }
    }

    private void updateTimeCounter(ServerConfig config) {
        try {
            // Runs the fetch on the caller's thread, and the returned total is formatted by
            // TimeConverterUtils.
            var totalTime = TimeConverterUtils.getTimeAsString(ApiClient.fetchTodayUsersData(config).getTotalTimeSpent());

            timeLabel.setText(totalTime);
            ZalviVoMetrics.log.debug("Updating status bar text to {}", totalTime);
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag so code higher up can still see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error("An error occurred while updating the time counter for today : message - {}, class - {}", e.getMessage(), e.getClass().getName());
            // The exception message takes the place of the time text in the label.
            timeLabel.setText(e.getMessage());
            iconLabel.setIcon(ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON);
        }
    }

    private void updateProjectIcon(Project project, ServerConfig config) {
        // Raw MultiValueMap holding a single entry: the parsed repository path maps to the project
        // name.
        var projectMap = new MultiValueMap();
        projectMap.put(RepoPathParser.parse(project), project.getName());
        var statusProjectIcons = ZalviVoMetrics.fetchTodayStatusIcon(config, projectMap);
        // A project missing from the result counts as ISSUES, which statusIcon shows as the
        // server-inactive icon.
        var status = statusProjectIcons.getOrDefault(project.getName(), ProjectStatus.ISSUES);
        iconLabel.setIcon(statusIcon(status));
    }

    public static Icon statusIcon(ProjectStatus status) {
        // Only ACTIVE and INACTIVE have icons of their own; every other status falls through to
        // the default.
        return switch (status) {
            case ACTIVE -> ZalviVoStatusBarFactory.ACTIVE_PROJECT_ICON;
            case INACTIVE -> ZalviVoStatusBarFactory.INACTIVE_PROJECT_ICON;
            default -> ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON;
        };
    }


    @Override
    public @NotNull String ID() {
        // Uses serverId rather than WIDGET_ID, so each server's widget gets a distinct ID.
        return serverId;
    }
}

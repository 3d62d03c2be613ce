/*
 * Shows today's tracked time and a per-module status for one server domain in the IDE status bar.
 * The constructor sets up labels in a loading state, and getComponent builds the panel lazily. The
 * panel opens the dashboard on click and changes background on hover. refresh runs four steps in a
 * fixed order: it fetches module statuses into projectStatusIconMap, writes today's total time to
 * the text label, fills activity time into the map entries, and rebuilds the HTML tooltip from
 * that map. The map is the state these steps share, and it persists across refreshes, pruned each
 * time to the project's current modules.
 */
package kz.zalvivo.plugins.metrics.widgets;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerSettings;
import kz.zalvivo.plugins.metrics.factory.ServerSettingsFactory;
import kz.zalvivo.plugins.metrics.models.ProjectActivityDto;
import kz.zalvivo.plugins.metrics.models.UserActivityByDateAndProjectDto;
import kz.zalvivo.plugins.metrics.models.UserQuickDateDto;
import kz.zalvivo.plugins.metrics.ui_dialogs.AbstractSettingsView;
import kz.zalvivo.plugins.metrics.utils.GitInfoProvider;
import kz.zalvivo.plugins.metrics.utils.TimeConverterUtils;

import org.apache.commons.collections.map.MultiValueMap;
import org.jetbrains.annotations.NotNull;

public class ZalviVoStatusbarWidget implements CustomStatusBarWidget {

    public static final String WIDGET_ID = "ZalviVoStatusbarWidget";
    private final Project project;
    private final JLabel textLabel;
    private final JLabel statusBarIconLabel;
    private final JLabel logoLabel;
    private final String domain;
    /**
     * Keyed by the names returned from the status fetch; each value pairs a status with the
     * activity text shown in the tooltip. Entries live between refreshes until pruned.
     */
    private final Map<String, ModuleStatus> projectStatusIconMap = new HashMap<>();
    private JPanel panel;

    /**
     * Labels start with loading text and icon until the first successful refresh replaces them.
     */
    public ZalviVoStatusbarWidget(Project project, String domain) {
        this.project = project;
        this.domain = domain;
        logoLabel = new JLabel(ZalviVoMetrics.getLogoIcon());
        textLabel = new JLabel("Loading");
        statusBarIconLabel = new JLabel(ZalviVoStatusBarFactory.LOADING_ICON);
    }

    @Override
    public JComponent getComponent() {
        // The panel is built once, so the mouse listener is attached only once and later calls
        // return the same panel.
        if (panel == null) {
            panel = new JPanel();
            panel.add(logoLabel);
            panel.add(statusBarIconLabel);
            panel.add(textLabel);
            panel.setToolTipText("loading");
            // Colors are captured at build time; entering swaps to the hover color and exiting
            // restores this one.
            Color backgroundColor = JBUI.CurrentTheme.StatusBar.BACKGROUND;
            Color hoverColor = JBUI.CurrentTheme.StatusBar.Widget.HOVER_BACKGROUND;

            panel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Settings are looked up by domain on each click, so a URL changed after
                    // construction is still used.
                    ZalviVoMetrics.openDashboardWebsite(ServerSettingsFactory.getServerSettingsByDomain(domain).getVisualizationUrl());
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    panel.setBackground(hoverColor);
                    super.mouseEntered(e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    panel.setBackground(backgroundColor);
                    super.mouseExited(e);
                }
            });
        }
        return panel;
    }

    @Override
    public @NotNull String ID() {
        // The widget ID is the domain rather than WIDGET_ID, so each server domain gets a distinct
        // ID.
        return domain;
    }

    public void refresh(ServerSettings serverSettings) {
        // Null settings leave every label and the tooltip as they were.
        if (serverSettings == null) return;

        // The status step must run first: the activity step requests times for the map's keys, and
        // the tooltip reads the map. setToolText writes to panel, so getComponent must have run
        // before refresh.
        updateModulesStatusIcon(project, serverSettings);
        refreshTodayTextActivity(serverSettings);
        updateModuleActivityText(serverSettings);
        setToolText(serverSettings);
    }

    private void refreshTodayTextActivity(ServerSettings serverSettings) {
        try {
            // The same date as start and end asks for today only, computed in the server's zone,
            // so near midnight "today" matches the server's day rather than the local one.
            UserQuickDateDto userQuickDateDto = ApiClient.fetchUserBetweenDates(LocalDate.now(ZoneId.of(serverSettings.getServerZoneId())),
                    LocalDate.now(ZoneId.of(serverSettings.getServerZoneId())),
                    serverSettings);

            String todayTimeActivityText = TimeConverterUtils.getTimeAsString(userQuickDateDto.getTotalTimeSpent());
            textLabel.setText(todayTimeActivityText);
            ZalviVoMetrics.log.debug("Updating status bar text to {}", todayTimeActivityText);

        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error("An error occurred while updating the time counter for today : message - {}, class - {}", e.getMessage(), e.getClass().getName());
            // On failure the label shows the exception message and the bar icon switches to
            // server-inactive, overriding the icon set in the status step.
            textLabel.setText(e.getMessage());
            statusBarIconLabel.setIcon(ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON);
        }
    }

    private void updateModulesStatusIcon(Project project, ServerSettings serverSettings) {
        // Names of the modules now in the project, used below to drop map entries for removed
        // modules.
        Set<String> modulesToUpdateStatusIcon = new HashSet<>();
        Module[] modules = ModuleManager.getInstance(project).getSortedModules();
        String projectName;
        if (modules.length > 0)
            projectName = modules[0].getName();
        else
            projectName = project.getName();

        // MultiValueMap keeps several module names under one repository key, e.g. two modules in
        // one repository become one key with both names.
        MultiValueMap modulesPaths = new MultiValueMap();
        for (Module module : modules) {
            modulesToUpdateStatusIcon.add(module.getName());
            modulesPaths.put(GitInfoProvider.getModuleGitRepositoryName(module), module.getName());
        }

        // Prunes before fetching so entries for modules no longer in the project stop appearing in
        // the tooltip.
        projectStatusIconMap.keySet().removeIf(name -> !modulesToUpdateStatusIcon.contains(name));
        updateModuleStatusIcon(serverSettings, modulesPaths);
        // The bar icon follows the first sorted module, or the project name when there are no
        // modules; a name without an entry in the map shows as ISSUES.
        ModuleStatus moduleStatus = projectStatusIconMap.get(projectName);
        statusBarIconLabel.setIcon(getProjectStatusIconByStatus(moduleStatus == null ? ModuleStatus.Status.ISSUES : moduleStatus.status));
    }

    private void updateModuleActivityText(ServerSettings serverSettings) {
        UserActivityByDateAndProjectDto modulesActivities = ZalviVoMetrics.fetchTodayModulesActivity(serverSettings, projectStatusIconMap.keySet().toArray(String[]::new));
        if (modulesActivities != null) {
            List<ProjectActivityDto> projectActivityDtoList = modulesActivities.getProjects();
            Map<String, Long> timeSpentInProjectMap = new HashMap<>();
            for (ProjectActivityDto projectActivity : projectActivityDtoList) {
                String projectKey = projectActivity.getModuleName();
                // Sums per module name because the list may hold several entries for one module,
                // e.g. 600 s and 300 s give 900 s.
                timeSpentInProjectMap.put(projectKey,
                        timeSpentInProjectMap.getOrDefault(projectKey, 0L)
                                + TimeConverterUtils.convertDateStringToSeconds(projectActivity.getTimeSpent()));
            }
            timeSpentInProjectMap.forEach((k, v) -> {
                ModuleStatus moduleStatus = projectStatusIconMap.get(k);
                // Only ACTIVE entries get a time; others keep the "0 sec" placeholder set during
                // the status step.
                if (moduleStatus != null && moduleStatus.status.equals(ModuleStatus.Status.ACTIVE))
                    moduleStatus.setProjectActivity(TimeConverterUtils.getTimeAsString(v));
            });
        }
    }

    private void updateModuleStatusIcon(ServerSettings serverSettings, MultiValueMap modulesPaths) {
        Map<String, ModuleStatus.Status> moduleStatusesMap = ZalviVoMetrics.fetchTodayStatusIcon(serverSettings, modulesPaths);
        // Placeholder text for every entry, replaced later only for active modules.
        String currentModuleActivity = "0 sec";

        for (Map.Entry<String, ModuleStatus.Status> entry : moduleStatusesMap.entrySet()) {
            // Entries are replaced with new objects each refresh, so earlier activity text resets
            // before new times are applied.
            projectStatusIconMap.put(entry.getKey(), new ModuleStatus(entry.getValue(), currentModuleActivity));
        }
    }

    private void setToolText(ServerSettings serverSettings) {
        String serverName = serverSettings.getDomain();
        // This class loader is used to find the status images as resources.
        ClassLoader classLoader = AbstractSettingsView.class.getClassLoader();
        Font defaultFont = JBUI.CurrentTheme.StatusBar.font();

        // Inline CSS makes the tooltip text use the status bar's font family and size.
        String fontCss = "font-family: '" + defaultFont.getFamily() + "'; font-size: " + defaultFont.getSize() + "pt;";

        StringBuilder htmlContent = new StringBuilder("<html><body style='" + fontCss + "'>");

        htmlContent.append("<h3>").append(serverName).append("</h3>");

        for (Map.Entry<String, ModuleStatus> entry : projectStatusIconMap.entrySet()) {
            htmlContent.append(entry.getKey()).append(" :  ");

            ModuleStatus moduleStatus = entry.getValue();
            htmlContent.append(moduleStatus.projectActivity).append("  -  ");

            String statusImagePath;

            // ACTIVE maps to green, INACTIVE to red, and ISSUES to yellow.
            switch (moduleStatus.getStatus()) {
                case ACTIVE -> statusImagePath = "images/status_icons/green.png";
                case INACTIVE -> statusImagePath = "images/status_icons/red.png";
                default -> statusImagePath = "images/status_icons/yellow.png";
            }

            // When the image resource is not found, the image and its trailing line breaks are
            // both skipped.
            URL iconUrl = classLoader.getResource(statusImagePath);
            if (iconUrl != null) {
                htmlContent.append("<img src='").append(iconUrl).append("'><br><br>");
            }
        }

        // Eight characters is the length of "<br><br>".
        htmlContent.delete(htmlContent.length() - 8, htmlContent.length()); // trim last <br><br>
        htmlContent.append("</html>");
        panel.setToolTipText(htmlContent.toString());
    }

    /**
     * Maps a status to its bar icon; ISSUES uses the server-inactive icon.
     */
    public static Icon getProjectStatusIconByStatus(ModuleStatus.Status status) {
        Icon icon;

        switch (status) {
            case ACTIVE -> icon = ZalviVoStatusBarFactory.ACTIVE_PROJECT_ICON;
            case INACTIVE -> icon = ZalviVoStatusBarFactory.INACTIVE_PROJECT_ICON;
            default -> icon = ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON;
        }

        return icon;
    }

    /**
     * This class for store the status of modules and activity information in the same variable
     */
    public static class ModuleStatus {
        /**
         * Status from the latest fetch and the formatted time string shown next to the module in
         * the tooltip.
         */
        private Status status;
        private String projectActivity;

        public ModuleStatus(Status status, String projectActivity) {
            this.status = status;
            this.projectActivity = projectActivity;
        }

        /**
         * Leaves both fields null; the tooltip would then print "null" for the activity.
         */
        public ModuleStatus() {
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getProjectActivity() {
            return projectActivity;
        }

        public void setProjectActivity(String projectActivity) {
            this.projectActivity = projectActivity;
        }

        /**
         * ISSUES is also what the bar shows when the first module has no entry in the map.
         */
        public enum Status {
            ACTIVE, INACTIVE, ISSUES
        }
    }
}

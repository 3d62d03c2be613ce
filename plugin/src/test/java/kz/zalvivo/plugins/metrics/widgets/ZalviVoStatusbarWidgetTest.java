/*
 * Exercises the status bar widget and the project-status lookups against the test server that
 * TestIde logs into. The first test sends two heartbeats for the test project, builds the widget
 * and calls updateStatus. It then reads the panel's icon and time labels, and repeats the update
 * with the server flagged as running. Tests that log in first clear the stored servers with
 * TestIde.removeAllServers, so earlier logins do not carry over. The last test needs no server and
 * checks the icon picked for each ProjectStatus.
 */
package kz.zalvivo.plugins.metrics.widgets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.zalvivo.plugins.metrics.TestIde;
import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.Heartbeat;
import kz.zalvivo.plugins.metrics.models.LineStatistics;
import kz.zalvivo.plugins.metrics.models.enums.ProjectStatus;
import kz.zalvivo.plugins.metrics.utils.TimeConverterUtils;

import org.apache.commons.collections.map.MultiValueMap;
import org.junit.jupiter.api.Test;

import static kz.zalvivo.plugins.metrics.TestIde.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZalviVoStatusbarWidgetTest {

    @Test
    void showsTodaysTimeAndTheProjectStatus() throws Exception {
        TestIde.removeAllServers();
        ServerConfig server = TestIde.login(TestIde.URL);
        // Both lie on today in the replacement server's zone (UTC) at any hour.
        BigDecimal startOfToday = BigDecimal.valueOf(System.currentTimeMillis() / 1000 / 86400 * 86400);
        // The second heartbeat is 3725 s (1 h 2 m 5 s) after the first, and both are for Main.java
        // in the test project.
        ApiClient.sendEventsToServer(server, List.of(
                new Heartbeat("Main.java", PROJECT.getName(), false, new LineStatistics(), startOfToday),
                new Heartbeat("Main.java", PROJECT.getName(), false, new LineStatistics(), startOfToday.add(BigDecimal.valueOf(3600 + 125)))), "/v1/heartbeats");

        ZalviVoStatusbarWidget widget = new ZalviVoStatusbarWidget(PROJECT, server.getServerKey());
        JPanel panel = (JPanel) widget.getComponent();
        widget.updateStatus(server);

        // The panel holds the icon label first and the time label second.
        JLabel icon = (JLabel) panel.getComponent(0);
        JLabel time = (JLabel) panel.getComponent(1);
        // The gap of an hour counts up to the server's 15 minute limit.
        String today = TimeConverterUtils.getTimeAsString(ApiClient.fetchTodayUsersData(server).getTotalTimeSpent());
        assertTrue(today.endsWith(" m"), today);
        assertEquals(today, time.getText());
        assertSame(ZalviVoStatusBarFactory.ACTIVE_PROJECT_ICON, icon.getIcon(), "zalvivo/metrics-demo belongs to the company");

        // A running server takes precedence over the project status: the same update now shows the
        // indexing icon and clears the time.
        server.setRunning(true);
        widget.updateStatus(server);
        assertSame(ZalviVoStatusBarFactory.INDEXING_ICON, icon.getIcon());
        assertEquals("", time.getText());
        server.setRunning(false);
    }

    @Test
    void eachProjectGetsTheStatusTheServerGaveItsName() throws Exception {
        TestIde.removeAllServers();
        MultiValueMap projects = new MultiValueMap();
        projects.put("zalvivo/metrics-demo", "metrics-demo");
        projects.put("my tools", "my tools");

        Map<String, ProjectStatus> statuses = ApiClient.isProjectsBelongsToCompany(TestIde.login(TestIde.URL), projects);
        // The result is keyed by the map's values, so "metrics-demo" carries the status the server
        // gave "zalvivo/metrics-demo".
        assertEquals(Map.of("metrics-demo", ProjectStatus.ACTIVE, "my tools", ProjectStatus.INACTIVE), statuses);
    }

    @Test
    void eachStatusHasItsIcon() {
        assertSame(ZalviVoStatusBarFactory.ACTIVE_PROJECT_ICON, ZalviVoStatusbarWidget.statusIcon(ProjectStatus.ACTIVE));
        assertSame(ZalviVoStatusBarFactory.INACTIVE_PROJECT_ICON, ZalviVoStatusbarWidget.statusIcon(ProjectStatus.INACTIVE));
        // ISSUES has no icon of its own and shares the server-inactive one.
        assertSame(ZalviVoStatusBarFactory.SERVER_INACTIVE_ICON, ZalviVoStatusbarWidget.statusIcon(ProjectStatus.ISSUES));
    }
}

/*
 * Registers a project status bar widget with the IDE through the StatusBarWidgetFactory extension
 * point and holds the shared state icons that widget can display. The IDE reads getId and
 * getDisplayName to list the widget and calls createWidget to build one for a project.
 */
package kz.zalvivo.plugins.metrics.widgets;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.ui.JBColor;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ZalviVoStatusBarFactory implements StatusBarWidgetFactory {

    public static final Icon INACTIVE_PROJECT_ICON = IconLoader.getIcon("images/status_icons/metrics-red.svg",
            ZalviVoMetrics.class);
    public static final Icon ACTIVE_PROJECT_ICON = IconLoader.getIcon("images/status_icons/metrics-green.svg",
            ZalviVoMetrics.class);
    public static final Icon SERVER_INACTIVE_ICON = IconLoader.getIcon("images/status_icons/metrics-yellow.svg",
            ZalviVoMetrics.class);

    private static ImageIcon createLoadingIcon() {
        // Picks the black GIF on light themes and the white one on dark themes; this runs once
        // when the class loads, so a later theme switch keeps the first choice.
        String resource = JBColor.isBright() ? "/images/status_icons/metrics-black.gif" : "/images/status_icons/metrics-white.gif";
        return new ImageIcon(ZalviVoStatusBarFactory.class.getResource(resource));
    }

    public static ImageIcon LOADING_ICON = createLoadingIcon();
    /**
     * Shares the same ImageIcon instance, so indexing and loading show one animation.
     */
    public static ImageIcon INDEXING_ICON = LOADING_ICON;

    @NotNull
    @NonNls
    @Override
    public String getId() {
        return ZalviVoStatusbarWidget.WIDGET_ID;
    }

    @NotNull
    @NlsContexts.ConfigurableName
    @Override
    public String getDisplayName() {
        return "ZalviVoMetrics Status";
    }

    @Override
    public @NotNull StatusBarWidget createWidget(@NotNull Project project) {
        // Passes the same WIDGET_ID that getId reports, keeping factory and widget ids matched.
        return new ZalviVoStatusbarWidget(project, ZalviVoStatusbarWidget.WIDGET_ID);
    }
}

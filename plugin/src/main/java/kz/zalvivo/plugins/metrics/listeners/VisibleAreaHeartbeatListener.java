/*
 * Records a heartbeat when an editor is scrolled in a file-backed document of an initialized
 * project. hasPositionChanged filters each visible-area event first, so size-only changes are
 * dropped before the activity and project checks. Statistics are read directly on the event rather
 * than through invokeLater.
 */
package kz.zalvivo.plugins.metrics.listeners;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.VisibleAreaEvent;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Rectangle;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.LineStatistics;

import org.jetbrains.annotations.NotNull;

public class VisibleAreaHeartbeatListener implements VisibleAreaListener{
    @Override
    public void visibleAreaChanged(@NotNull VisibleAreaEvent visibleAreaEvent) {
        try {
            // This geometric filter runs before the application check, so resize-only events
            // return without calling into ZalviVoMetrics.
            if (!hasPositionChanged(visibleAreaEvent)) {
                return;
            }
            if(ZalviVoMetrics.isAppInactive())
                return;
            Document doc = visibleAreaEvent.getEditor().getDocument();
            VirtualFile vFile = ZalviVoMetrics.getVirtualFile(doc);
            if (vFile == null) {
                return;
            }
            Project project = visibleAreaEvent.getEditor().getProject();
            if(ZalviVoMetrics.isProjectUninitialized(project))
                return;
            LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(doc, visibleAreaEvent.getEditor());
            ZalviVoMetrics.appendHeartbeat(vFile, project, false, lineStatistics);
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }

    // Only scrolling (a moved origin) counts, not a resize of the visible area
    private boolean hasPositionChanged(VisibleAreaEvent visibleAreaEvent) {
        if (visibleAreaEvent.getOldRectangle() == null) {
            // A missing old rectangle counts as a move, and this test comes first, so it returns
            // true even when the new rectangle is also null.
            return true;
        }
        Rectangle currentArea = visibleAreaEvent.getNewRectangle();
        if (currentArea == null) {
            return false;
        }
        Rectangle oldArea = visibleAreaEvent.getOldRectangle();
        // Old (0, 200, 800, 600) to new (0, 240, 800, 600) is a scroll and returns true; old (0,
        // 200, 800, 600) to new (0, 200, 800, 650) only grows the height and returns false.
        return currentArea.x != oldArea.x || currentArea.y != oldArea.y;
    }
}

/*
 * Records a heartbeat when a mouse button is pressed inside an editor showing a file-backed
 * document of an initialized project. Like the caret listener, it runs its checks on the event and
 * queues statistics and the heartbeat with invokeLater. The other mouse callbacks do nothing.
 */
package kz.zalvivo.plugins.metrics.listeners;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.LineStatistics;

import org.jetbrains.annotations.NotNull;

public class EditorMouseHeartbeatListener implements EditorMouseListener {
    @Override
    public void mousePressed(@NotNull EditorMouseEvent editorMouseEvent) {
        try {
            if(ZalviVoMetrics.isAppInactive())
                return;
            Document doc = editorMouseEvent.getEditor().getDocument();
            VirtualFile vFile = ZalviVoMetrics.getVirtualFile(doc);
            if (vFile == null) {
                return;
            }
            Project project = editorMouseEvent.getEditor().getProject();
            if(ZalviVoMetrics.isProjectUninitialized(project))
                return;
            // Statistics are read from the event's editor when the queued task runs, after the
            // current event has been handled, not at the moment of the press.
            ApplicationManager.getApplication().invokeLater(() -> {
                LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(doc, editorMouseEvent.getEditor());
                ZalviVoMetrics.appendHeartbeat(vFile,project,false ,lineStatistics);
            });

        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }

    /**
     * Clicks, releases, entering and exiting produce no heartbeat; only the press above counts, so
     * one click yields one heartbeat.
     */
    @Override
    public void mouseClicked(@NotNull EditorMouseEvent e) {
    }

    @Override
    public void mouseReleased(@NotNull EditorMouseEvent e) {
    }

    @Override
    public void mouseEntered(@NotNull EditorMouseEvent e) {
    }

    @Override
    public void mouseExited(@NotNull EditorMouseEvent e) {
    }
}

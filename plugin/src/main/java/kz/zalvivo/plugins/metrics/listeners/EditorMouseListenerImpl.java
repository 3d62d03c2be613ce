/*
 * Turns each mouse press inside an editor into a heartbeat, following the same steps as the caret
 * listener. It skips an inactive app, a document without a VirtualFile or an uninitialized
 * project, then schedules line statistics and appendHeartbeat with a false flag. The other mouse
 * callbacks do nothing.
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

public class EditorMouseListenerImpl implements EditorMouseListener {
    @Override
    public void mousePressed(@NotNull EditorMouseEvent editorMouseEvent) {
        try {
            if (ZalviVoMetrics.isAppInactive()) {
                return;
            }
            final Document document = editorMouseEvent.getEditor().getDocument();
            final VirtualFile file = ZalviVoMetrics.getVirtualFile(document);
            if (file == null) {
                return;
            }
            final Project project = editorMouseEvent.getEditor().getProject();
            if (ZalviVoMetrics.isProjectUninitialized(project)) {
                return;
            }
            // Deferred with invokeLater, so the statistics are read after this callback returns;
            // the lambda calls getEditor again on the captured event and isn't covered by the
            // surrounding catch.
            ApplicationManager.getApplication().invokeLater(() -> {
                LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(document, editorMouseEvent.getEditor());
                ZalviVoMetrics.appendHeartbeat(file, project, false, lineStatistics);
            });
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }

    /**
     * Only presses are counted; clicks, releases and enter or exit events are ignored.
     */
    @Override
    public void mouseClicked(@NotNull EditorMouseEvent editorMouseEvent) {
    }

    @Override
    public void mouseReleased(@NotNull EditorMouseEvent editorMouseEvent) {
    }

    @Override
    public void mouseEntered(@NotNull EditorMouseEvent editorMouseEvent) {
    }

    @Override
    public void mouseExited(@NotNull EditorMouseEvent editorMouseEvent) {
    }
}

/*
 * Records a heartbeat each time an editor's caret moves in a file-backed document of an
 * initialized project. The checks run at once on the event. Reading line statistics from the
 * editor and appending the heartbeat are queued with invokeLater, so they run afterwards on the
 * event dispatch thread.
 */
package kz.zalvivo.plugins.metrics.listeners;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.LineStatistics;

public class CaretPositionListener implements CaretListener {
    @Override
    public void caretPositionChanged(CaretEvent caretEvent) {
        try {
            if(ZalviVoMetrics.isAppInactive())
                return;
            Editor editor = caretEvent.getEditor();
            Document doc = editor.getDocument();
            VirtualFile vFile = ZalviVoMetrics.getVirtualFile(doc);
            if (vFile == null) {
                return;
            }
            // The project comes from the editor here, not from the document as in the document and
            // save listeners.
            Project project = editor.getProject();
            if(ZalviVoMetrics.isProjectUninitialized(project))
                return;
            // The lambda captures doc, editor, vFile and project as they were when the caret event
            // arrived.
            ApplicationManager.getApplication().invokeLater(() -> {
                LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(doc, editor);
                ZalviVoMetrics.appendHeartbeat(vFile,project,false ,lineStatistics);
            });
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }
}

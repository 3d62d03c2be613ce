/*
 * Turns each caret move into a heartbeat. After the same inactive-app, missing-file and
 * uninitialized-project checks as the other listeners, it schedules line statistics from the
 * document and editor, then appendHeartbeat with a false flag. Exceptions thrown before scheduling
 * go to debugException.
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

public class CaretListenerImpl implements CaretListener {
    @Override
    public void caretPositionChanged(CaretEvent event) {
        try {
            if (ZalviVoMetrics.isAppInactive()) {
                return;
            }
            final Editor editor = event.getEditor();
            final Document document = editor.getDocument();
            final VirtualFile file = ZalviVoMetrics.getVirtualFile(document);
            if (file == null) {
                return;
            }
            final Project project = editor.getProject();
            if (ZalviVoMetrics.isProjectUninitialized(project)) {
                return;
            }

            // The lambda runs later on the application's dispatch thread, outside this try block,
            // so an exception inside it isn't passed to debugException; the project here comes
            // from the editor, not the document.
            ApplicationManager.getApplication().invokeLater(() -> {
                LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(document, editor);
                ZalviVoMetrics.appendHeartbeat(file, project, false, lineStatistics);
            });
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }
}

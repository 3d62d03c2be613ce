/*
 * Turns each non-bulk document edit into a heartbeat by resolving the document's file and project
 * and passing them, with line statistics, to appendHeartbeat with a false flag. It stops early for
 * an inactive app, a document without a VirtualFile or an uninitialized project, and sends any
 * exception to debugException instead of the editor.
 */
package kz.zalvivo.plugins.metrics.listeners;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.BulkAwareDocumentListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.LineStatistics;

import org.jetbrains.annotations.NotNull;

public class BulkAwareDocumentListenerImpl implements BulkAwareDocumentListener.Simple {
    public void documentChangedNonBulk(@NotNull DocumentEvent documentEvent) {
        try {
            if (ZalviVoMetrics.isAppInactive()) {
                return;
            }
            final Document document = documentEvent.getDocument();
            VirtualFile file = ZalviVoMetrics.getVirtualFile(document);
            if (file == null) {
                return;
            }
            final Project project = ZalviVoMetrics.getProject(document);
            if (ZalviVoMetrics.isProjectUninitialized(project)) {
                return;
            }
            // Runs at once with no editor, unlike the caret and mouse listeners.
            LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(document);
            ZalviVoMetrics.appendHeartbeat(file, project, false, lineStatistics);
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }
}

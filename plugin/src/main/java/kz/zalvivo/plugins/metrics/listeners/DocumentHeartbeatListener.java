/*
 * Turns each edit made outside bulk mode into a heartbeat. The checks run in order: the app must
 * be active, the document must map to a virtual file, and its project must be initialized. The
 * method returns quietly at the first check that fails. Otherwise it gathers line statistics for
 * the document and appends a heartbeat with false as the third argument. Any Exception is caught
 * and handed to debugException rather than thrown back to the caller.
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

/**
 * A custom implementation of the {@link BulkAwareDocumentListener.Simple} class. Reports non-bulk
 * document changes as heartbeats.
 */
public class DocumentHeartbeatListener implements BulkAwareDocumentListener.Simple {

    @Override
    public void documentChangedNonBulk(@NotNull final DocumentEvent documentEvent) {

            try {
                if (ZalviVoMetrics.isAppInactive()) {
                    return;
                }

                final Document document = documentEvent.getDocument();
                final VirtualFile virtualFile = ZalviVoMetrics.getVirtualFile(document);
                if (virtualFile == null) {
                    return;
                }

                final Project project = ZalviVoMetrics.getProject(document);
                if (ZalviVoMetrics.isProjectUninitialized(project)) {
                    return;
                }

                // The statistics describe the document as it stands when the event fires, after
                // the edit has been applied.
                final LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(document);

                ZalviVoMetrics.appendHeartbeat(virtualFile, project, false, lineStatistics);
            } catch (Exception ex) {
                ZalviVoMetrics.debugException(ex);
            }
    }
}

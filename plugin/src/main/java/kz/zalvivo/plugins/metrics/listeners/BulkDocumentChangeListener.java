/*
 * Records an activity heartbeat whenever a document's text changes outside a bulk update. Each
 * change passes three checks in turn (application activity, a backing file, an initialized
 * project) before line statistics are taken and appended as a heartbeat. Any exception goes to the
 * debug logger rather than back to the editor.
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

public class BulkDocumentChangeListener implements BulkAwareDocumentListener.Simple {
    @Override
    public void documentChangedNonBulk(@NotNull DocumentEvent documentEvent) {
        try {
            if(ZalviVoMetrics.isAppInactive())
                return;
            Document doc = documentEvent.getDocument();
            VirtualFile vFile = ZalviVoMetrics.getVirtualFile(doc);
            if (vFile == null) {
                return;
            }
            Project project = ZalviVoMetrics.getProject(doc);
            if(ZalviVoMetrics.isProjectUninitialized(project))
                return;
            LineStatistics lineStatistics = ZalviVoMetrics.getLineStatistics(doc);
            // Statistics come from the document alone, since a document event carries no editor;
            // false marks this as not a save, a flag only the save listener sets to true.
            ZalviVoMetrics.appendHeartbeat(vFile,project,false ,lineStatistics);
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }

}

/*
 * Records a heartbeat just before a document is written to disk, the one listener here that flags
 * its heartbeat as a save. The document must have a backing file and an initialized project.
 * Statistics are then taken with the project's selected text editor, and failures go to the debug
 * logger. Every other save-manager callback is left empty.
 */
package kz.zalvivo.plugins.metrics.listeners;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.LineStatistics;

import org.jetbrains.annotations.NotNull;

public class FileDocumentSaveListener implements FileDocumentManagerListener {

    @Override
    public void beforeAllDocumentsSaving() {
    }

    @Override
    public void beforeDocumentSaving(@NotNull Document document) {
        try {
            if(ZalviVoMetrics.isAppInactive())
                return;
            VirtualFile vFile = ZalviVoMetrics.getVirtualFile(document);
            if (vFile == null) {
                return;
            }
            Project project = ZalviVoMetrics.getProject(document);
            if(ZalviVoMetrics.isProjectUninitialized(project))
                return;
            // Default statistics are used when project is null, because FileEditorManager needs a
            // project to find an editor.
            LineStatistics lineStatistics = new LineStatistics();
            if(project != null)
                lineStatistics = ZalviVoMetrics.getLineStatistics(document, FileEditorManager.getInstance(project).getSelectedTextEditor());
            ZalviVoMetrics.appendHeartbeat(vFile,project,true ,lineStatistics);
        } catch (Exception e) {
            ZalviVoMetrics.debugException(e);
        }
    }

    @Override
    public void beforeFileContentReload(@NotNull VirtualFile file, @NotNull Document document) {}

    @Override
    public void fileWithNoDocumentChanged(@NotNull VirtualFile file) {}

    @Override
    public void fileContentReloaded(@NotNull VirtualFile file, @NotNull Document document) {}

    @Override
    public void fileContentLoaded(@NotNull VirtualFile file, @NotNull Document document) {}

    @Override
    public void unsavedDocumentsDropped() {}
}

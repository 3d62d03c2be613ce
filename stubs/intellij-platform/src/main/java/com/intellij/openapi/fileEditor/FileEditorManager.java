// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

/** The project's open editors (one per file) and the selected one. */
public final class FileEditorManager {
    private final Project project;
    private final Map<VirtualFile, Editor> editors = new LinkedHashMap<>();
    private VirtualFile selected;

    public FileEditorManager(Project project) { this.project = project; }
    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    public synchronized VirtualFile[] getSelectedFiles() {
        return selected == null ? new VirtualFile[0] : new VirtualFile[]{selected};
    }

    public synchronized Editor getSelectedTextEditor() { return selected == null ? null : editors.get(selected); }

    /** Opens (or reuses) a text editor on the file and selects it; null when the file has no document. */
    public synchronized Editor openFile(VirtualFile file, boolean focusEditor) {
        Editor editor = editors.get(file);
        if (editor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                return null;
            }
            editor = EditorFactory.getInstance().createEditor(document, project);
            editors.put(file, editor);
        }
        selected = file;
        if (focusEditor) {
            editor.getContentComponent().requestFocusInWindow();
        }
        return editor;
    }
}

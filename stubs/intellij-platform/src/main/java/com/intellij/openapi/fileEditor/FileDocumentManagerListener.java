// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

/** Application-level events of document loading and saving. */
public interface FileDocumentManagerListener {
    Topic<FileDocumentManagerListener> TOPIC = Topic.create("Document load, save and reload events", FileDocumentManagerListener.class);

    default void beforeAllDocumentsSaving() {}
    default void beforeDocumentSaving(Document document) {}
    default void beforeFileContentReload(VirtualFile file, Document document) {}
    default void fileWithNoDocumentChanged(VirtualFile file) {}
    default void fileContentReloaded(VirtualFile file, Document document) {}
    default void fileContentLoaded(VirtualFile file, Document document) {}
    default void unsavedDocumentsDropped() {}
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.standin;

import com.intellij.diagnostic.IdeaReportingEvent;
import com.intellij.diagnostic.LogMessage;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.*;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import javax.swing.*;
import java.awt.*;
import java.awt.event.*;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import java.util.stream.Stream;

/**
 * The stand-in IDE: reads the plugins' {@code META-INF/plugin.xml}, opens a folder as a project
 * and shows one window with a Tools menu, an editor and the status bar. Tests open a project the
 * same way without a window through {@link #openProject(Path)}.
 */
public final class StandInIde {
    private static final List<PluginXml> PLUGINS = new ArrayList<>();
    private static final List<ProjectActivity> STARTUP_ACTIVITIES = new ArrayList<>();
    private static final List<ErrorReportSubmitter> ERROR_HANDLERS = new ArrayList<>();
    private static final Map<String, AnAction> ACTIONS = new LinkedHashMap<>();
    /**
     * Startup activities get this continuation, and any result or failure that reaches resumeWith
     * after an activity suspends is dropped, whereas the IDE runs each activity in its own
     * coroutine.
     */
    private static final Continuation<Unit> CONTINUATION = new Continuation<>() {
        @Override
        public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }

        @Override
        public void resumeWith(Object result) {}
    };

    private StandInIde() {}

    /** Once per JVM: creates the extensions and actions of every plugin.xml on the classpath and subscribes its application listeners. */
    public static synchronized List<PluginXml> loadPlugins() {
        if (PLUGINS.isEmpty()) {
            Application app = ApplicationManager.getApplication();
            PLUGINS.addAll(PluginXml.findAll(StandInIde.class.getClassLoader()));
            for (PluginXml plugin : PLUGINS) {
                plugin.startupActivities.forEach(c -> STARTUP_ACTIVITIES.add((ProjectActivity) create(c, app, Application.class)));
                plugin.errorHandlers.forEach(c -> ERROR_HANDLERS.add((ErrorReportSubmitter) create(c, app, Application.class)));
                for (PluginXml.Action declared : plugin.actions) {
                    AnAction action = (AnAction) create(declared.className(), app, Application.class);
                    String text = declared.text().isEmpty() ? action.getTemplateText() : declared.text();
                    ACTIONS.put(text != null ? text : declared.id(), action);
                }
                plugin.applicationListeners.forEach(l -> subscribe(app.getMessageBus(), l, app, Application.class));
            }
        }
        return List.copyOf(PLUGINS);
    }

    /** Opens the folder as a project the way the IDE does (project listeners, then startup activities), without a window. */
    public static Project openProject(Path dir) {
        loadPlugins();
        Project project = ProjectManager.getInstance().openProject(dir);
        for (PluginXml plugin : PLUGINS) {
            plugin.projectListeners.forEach(l -> subscribe(project.getMessageBus(), l, project, Project.class));
        }
        // Activities run one after another on the calling thread before openProject returns, and a
        // failure is only printed; the IDE runs them in the background after the project has
        // opened.
        for (ProjectActivity activity : STARTUP_ACTIVITIES) {
            try {
                activity.execute(project, CONTINUATION);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return project;
    }

    /** The plugins' actions by menu text, in plugin.xml order. */
    public static synchronized Map<String, AnAction> actions() { return new LinkedHashMap<>(ACTIONS); }
    public static synchronized List<ErrorReportSubmitter> errorHandlers() { return List.copyOf(ERROR_HANDLERS); }

    /** Hands the error to every plugin error handler, as the IDE's "Report" button does. */
    public static void reportError(Throwable error, Component parent) {
        for (ErrorReportSubmitter handler : errorHandlers()) {
            // Each handler gets null additional info and its outcome is only printed, whereas the
            // IDE's error dialog lets the user add a description before submitting.
            handler.submit(new IdeaLoggingEvent[]{new IdeaReportingEvent(new LogMessage(error))}, null, parent,
                    info -> System.err.println("[stand-in] error report: " + info.getStatus()));
        }
    }

    private static Object create(String className, Object owner, Class<?> ownerType) {
        return ServiceStore.newInstance(load(className), owner, ownerType);
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className, true, StandInIde.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("plugin.xml names a missing class: " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void subscribe(MessageBus bus, PluginXml.Listener listener, Object owner, Class<?> ownerType) {
        Topic<Object> topic = Topic.create(listener.topic(), (Class<Object>) load(listener.topic()));
        bus.connect().subscribe(topic, create(listener.className(), owner, ownerType));
    }

    /** {@code StandInIde <project folder> [file in it]}: opens the project and its window; closing the window saves and exits. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !Files.isDirectory(Path.of(args[0])) || GraphicsEnvironment.isHeadless()) {
            System.err.println("usage: StandInIde <project folder> [file in it]   (needs a display, e.g. xvfb-run)");
            System.exit(2);
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> onError(error));
        Path dir = Path.of(args[0]).toAbsolutePath().normalize();
        Project project = openProject(dir);
        Path file = args.length > 1 ? dir.resolve(args[1]) : firstTextFile(dir);
        EventQueue.invokeAndWait(() -> showFrame(project, file));
    }

    private static void showFrame(Project project, Path file) {
        JFrame frame = new JFrame(project.getName() + " \u2013 " + ApplicationInfo.getInstance().getFullApplicationName());
        frame.getRootPane().putClientProperty(CommonDataKeys.PROJECT.getName(), project);
        Editor editor = file == null ? null : FileEditorManager.getInstance(project).openFile(new VirtualFile(file), true);
        JMenuItem save = new JMenuItem("Save");
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        save.addActionListener(e -> {
            if (editor != null) {
                FileDocumentManager.getInstance().saveDocument(editor.getDocument());
            }
        });
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(save);
        JMenu tools = new JMenu("Tools");
        actions().forEach((text, action) -> tools.add(new JMenuItem(text)).addActionListener(
                e -> action.actionPerformed(new AnActionEvent(DataManager.getInstance().getDataContext(frame.getRootPane())))));
        frame.setJMenuBar(new JMenuBar());
        frame.getJMenuBar().add(fileMenu);
        frame.getJMenuBar().add(tools);
        frame.add(editor != null ? editor.getComponent() : new JLabel("No text file to edit", JLabel.CENTER), BorderLayout.CENTER);
        frame.add(WindowManager.getInstance().getStatusBar(project), BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ProjectManager.getInstance().closeAndDispose(project);
                ApplicationManager.getApplication().saveAll();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.setSize(900, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        if (editor != null) {
            editor.getContentComponent().requestFocusInWindow();
        }
    }

    /** Prints an uncaught error and offers to send it to the plugins' error handlers. */
    private static void onError(Throwable error) {
        error.printStackTrace();
        if (!errorHandlers().isEmpty()) {
            EventQueue.invokeLater(() -> {
                String question = error + "\n\nReport it with \"" + errorHandlers().get(0).getReportActionText() + "\"?";
                if (Messages.showYesNoDialog(question, "IDE Error", Messages.getQuestionIcon()) == Messages.YES) {
                    reportError(error, KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
                }
            });
        }
    }

    /** The first text file of the folder (top level first, hidden folders skipped), or null. */
    static Path firstTextFile(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir, 4)) {
            return files.filter(p -> Files.isRegularFile(p) && !dir.relativize(p).toString().matches("(.*[/\\\\])?\\..*"))
                    .sorted(Comparator.comparingInt(Path::getNameCount).thenComparing(Comparator.naturalOrder()))
                    .filter(StandInIde::isText).findFirst().orElse(null);
        }
    }

    private static boolean isText(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(4096);
            for (byte b : head) {
                if (b == 0) {
                    return false;
                }
            }
            return Files.size(file) < 4_000_000;
        } catch (IOException e) {
            return false;
        }
    }
}

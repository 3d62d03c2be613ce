// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;

import javax.swing.*;
import java.awt.*;
import java.awt.event.*;

/**
 * A modal Swing dialog built by {@link #init()} from {@link #createCenterPanel()} and the buttons of
 * {@link #createActions()}. OK validates ({@link #doValidate()}) and shows the message without
 * closing, else calls {@link #doOKAction()}; Cancel, Escape or closing the window call
 * {@link #doCancelAction()}. When headless, {@link #show()} only prints that it was not shown.
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    private final JPanel root = new JPanel(new BorderLayout());
    private final JLabel errorLabel = new JLabel(" ");
    private final Action okAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            ValidationInfo info = doValidate();
            if (info != null) {
                setErrorText(info.message);
                if (info.component != null) {
                    info.component.requestFocusInWindow();
                }
                return;
            }
            setErrorText(null);
            doOKAction();
        }
    };
    private final Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) { doCancelAction(); }
    };
    private JDialog window;
    private JButton defaultButton;
    private String title = "";
    private Dimension size;
    private boolean resizable = true;
    private int exitCode = CANCEL_EXIT_CODE;

    protected DialogWrapper(Project project, boolean canBeParent) {
        root.putClientProperty(CommonDataKeys.PROJECT.getName(), project);
        errorLabel.setForeground(Color.RED);
    }

    protected DialogWrapper(boolean canBeParent) { this(null, canBeParent); }

    protected abstract JComponent createCenterPanel();

    protected void init() {
        root.removeAll();
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JComponent center = createCenterPanel();
        if (center != null) {
            root.add(center, BorderLayout.CENTER);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(errorLabel, BorderLayout.NORTH);
        Action[] actions = createActions();
        if (actions.length > 0) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            for (Action action : actions) {
                JButton button = new JButton(action);
                buttons.add(button);
                if (action == okAction) {
                    defaultButton = button;
                }
            }
            south.add(buttons, BorderLayout.SOUTH);
        }
        root.add(south, BorderLayout.SOUTH);
        root.registerKeyboardAction(e -> doCancelAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected Action[] createActions() { return new Action[]{okAction, cancelAction}; }
    protected Action getOKAction() { return okAction; }
    protected ValidationInfo doValidate() { return null; }

    /** Validation runs when OK is pressed (this stand-in has no background validation). */
    protected boolean continuousValidation() { return true; }

    protected void doOKAction() {
        if (okAction.isEnabled()) {
            close(OK_EXIT_CODE);
        }
    }

    public void doCancelAction() { close(CANCEL_EXIT_CODE); }

    public final void close(int exitCode) {
        this.exitCode = exitCode;
        if (window != null) {
            window.dispose();
        }
    }

    /** Shows the modal dialog and returns when it is closed. */
    public void show() {
        exitCode = CANCEL_EXIT_CODE;
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[stand-in] headless: dialog '" + title + "' not shown");
            return;
        }
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        window = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        window.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) { doCancelAction(); }
        });
        window.setContentPane(root);
        window.getRootPane().setDefaultButton(defaultButton);
        window.setResizable(resizable);
        // A size set by the dialog is kept where its content fits, and widened where it does not.
        window.pack();
        if (size != null) {
            window.setSize(Math.max(size.width, window.getWidth()), Math.max(size.height, window.getHeight()));
        }
        window.setLocationRelativeTo(owner);
        window.setVisible(true);
    }

    public boolean isOK() { return exitCode == OK_EXIT_CODE; }
    public boolean isVisible() { return window != null && window.isVisible(); }

    public void setErrorText(String text) {
        errorLabel.setText(text == null || text.isEmpty() ? " " : text);
        if (window != null && size == null) {
            window.pack();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (window != null) {
            window.setTitle(title);
        }
    }

    public void setOKButtonText(String text) { okAction.putValue(Action.NAME, text); }

    public void setSize(int width, int height) {
        size = new Dimension(width, height);
        if (window != null) {
            window.setSize(size);
        }
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        if (window != null) {
            window.setResizable(resizable);
        }
    }

    /** Sizes the dialog to its content (now, or when shown). */
    public void pack() {
        size = null;
        if (window != null) {
            window.pack();
        }
    }
}

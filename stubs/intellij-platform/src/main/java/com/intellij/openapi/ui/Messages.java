// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.openapi.ui;

import javax.swing.*;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

/** Message boxes through JOptionPane; when headless they are printed and answered "No". */
public final class Messages {
    public static final int YES = 0;
    private static final int NO = 1;

    private Messages() {}

    /**
     * The Swing look-and-feel question icon, not IntelliJ's own icon; it can be null when the look
     * and feel has none.
     */
    public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }

    public static void showInfoMessage(Component component, String message, String title) {
        if (!printedHeadless(title, message)) {
            JOptionPane.showMessageDialog(component, message, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static void showErrorDialog(String message, String title) {
        if (!printedHeadless(title, message)) {
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    public static int showYesNoDialog(String message, String title, Icon icon) {
        if (printedHeadless(title, message)) {
            return NO;
        }
        int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
        // A closed window counts as No, like any answer but Yes.
        return answer == JOptionPane.YES_OPTION ? YES : NO;
    }

    private static boolean printedHeadless(String title, String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[stand-in] message '" + title + "': " + message);
            return true;
        }
        return false;
    }
}

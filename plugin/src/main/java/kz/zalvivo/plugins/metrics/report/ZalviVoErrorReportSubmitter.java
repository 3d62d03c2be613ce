/*
 * Hooks into the IDE's error-report dialog. On submit it resolves the project from the dialog
 * component and queues a background task. For each reported event carrying an AbstractMessage,
 * that task takes the throwable and records it through ExceptionActions, but only if the stack
 * trace of the throwable or one of its causes contains a plugin class. Afterwards it shows a
 * thank-you dialog on the UI thread and tells the IDE a new issue was filed.
 */
package kz.zalvivo.plugins.metrics.report;

import com.intellij.diagnostic.AbstractMessage;
import com.intellij.diagnostic.IdeaReportingEvent;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.diagnostic.SubmittedReportInfo;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsActions;
import com.intellij.util.Consumer;

import java.awt.Component;

import kz.zalvivo.plugins.metrics.exceptions.ExceptionActions;
import kz.zalvivo.plugins.metrics.exceptions.ExceptionService;
import kz.zalvivo.plugins.metrics.update.MetricsBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZalviVoErrorReportSubmitter extends ErrorReportSubmitter {

    @NlsActions.ActionText
    @NotNull
    @Override
    public String getReportActionText() {
        return MetricsBundle.message("report.error.to.plugin.vendor");
    }

    @Override
    public boolean submit(IdeaLoggingEvent @NotNull [] events, @Nullable String additionalInfo, @NotNull Component parentComponent, @NotNull Consumer<? super SubmittedReportInfo> consumer) {
        var dataContext = DataManager.getInstance().getDataContext(parentComponent);
        // May be null when the component's data context has no project; the task is still queued
        // in that case.
        var project = CommonDataKeys.PROJECT.getData(dataContext);
        new Task.Backgroundable(project, "Sending error report") {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {

                for (IdeaLoggingEvent event : events) {
                    // Events of other kinds, or whose data is not an AbstractMessage, are skipped
                    // without being recorded.
                    if (event instanceof IdeaReportingEvent && event.getData() instanceof AbstractMessage) {
                        var throwable = ((AbstractMessage) event.getData()).getThrowable();
                        // Errors raised purely by IDE or other plugin code are dropped here, so
                        // only failures touching this plugin's classes are sent.
                        if (filter(throwable)) {
                            ExceptionActions.recordException(ExceptionService.createUnhandledDto(throwable, true));
                        }
                    }
                }
                // The dialog and the consumer call are posted to the UI thread because the task
                // runs in the background. They run even when no event passed the filter.
                ApplicationManager.getApplication().invokeLater(() -> {
                    Messages.showInfoMessage(parentComponent,
                            "Thank you for sending the report! Your feedback helps us improve our services.",
                            "ZalviVo Metrics: error report sent"
                    );
                    consumer.consume(new SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE));
                });
            }
        }.queue();
        // Returning true tells the IDE that reporting has started; the outcome arrives later
        // through the consumer.
        return true;
    }

    /**
     * @param thr is received throwable
     * @return true if the stack trace of the throwable or of any of its causes has classes related to plugin code
     */
    private boolean filter(Throwable thr) {
        var isElementContainsPlugin = classnameFilter(thr.getStackTrace());

        if (isElementContainsPlugin){
            return true;
        } else {
            // Walks the cause chain one link at a time. Example: an IDE exception wrapping a cause
            // thrown inside a kz.zalvivo.plugins.metrics class fails the first check, then matches
            // on the first cause and returns true.
            Throwable currentThr = thr;
            while (currentThr.getCause() != null) {
                currentThr = currentThr.getCause();
                isElementContainsPlugin = classnameFilter(currentThr.getStackTrace());
                if (isElementContainsPlugin){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Plain prefix match on each frame's class name, scanned from the innermost frame outward; an
     * empty stack trace gives false.
     */
    private boolean classnameFilter(StackTraceElement[] elements){
        for (StackTraceElement elem : elements) {
            if (elem.getClassName().startsWith("kz.zalvivo.plugins.metrics")) {
                return true;
            }
        }
        return false;
    }
}

package kz.zalvivo.plugins.metrics.report;

import com.intellij.diagnostic.AbstractMessage;
import com.intellij.diagnostic.IdeaReportingEvent;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.diagnostic.SubmittedReportInfo;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsActions;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.util.Arrays;

import kz.zalvivo.plugins.metrics.errorhandling.ExceptionDtoFactory;
import kz.zalvivo.plugins.metrics.errorhandling.UnhandledExceptionSender;
import kz.zalvivo.plugins.metrics.i18n.MessageBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code ZalviVoErrorReportSubmitter} class is responsible for sending error reports triggered by actions related to the plugin.
 * This class extends ErrorReportSubmitter, which is a part of the error handling system in IntelliJ IDEA.
 * It provides methods to customize the error reporting process for the plugin.
 */
public class ZalviVoErrorReportSubmitter extends ErrorReportSubmitter {
    @Override
    public @NlsActions.ActionText @NotNull String getReportActionText() {
        return MessageBundle.message("report.error.to.plugin.vendor");
    }

    @Override
    public boolean submit(IdeaLoggingEvent @NotNull [] events, @Nullable String additionalInfo, @NotNull Component parentComponent, @NotNull Consumer<? super SubmittedReportInfo> consumer) {
        // Project may be null when the component has no project in its context. The background
        // task is then created without one.
        DataContext dataContext = DataManager.getInstance().getDataContext(parentComponent);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);

        // Filtering and enqueueing run off the UI thread, so the error dialog does not block while
        // reports are queued.
        new Task.Backgroundable(project, "Sending error report") {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                for (IdeaLoggingEvent event : events) {
                    // Only IdeaReportingEvent entries whose data is an AbstractMessage yield a
                    // throwable. All other events are skipped without notice.
                    if (event instanceof IdeaReportingEvent) {
                        if (((IdeaReportingEvent) event).getData() instanceof AbstractMessage) {
                            Throwable throwable = ((AbstractMessage) ((IdeaReportingEvent) event).getData()).getThrowable();
                            // A throwable is forwarded only if its trace, or a cause's trace,
                            // contains a frame from this plugin. Others are dropped, yet the user
                            // still gets the thank-you message.
                            if (filter(throwable)) {
                                UnhandledExceptionSender.getInstance().enqueue(
                                        ExceptionDtoFactory.getInstance().createDto(throwable, true));
                            }
                        }
                    }
                }
                // Dialogs must be shown on the event dispatch thread, so the message and the
                // consumer callback are posted back through invokeLater.
                ApplicationManager.getApplication().invokeLater(() -> {
                    Messages.showInfoMessage(
                            parentComponent,
                            "Thank you for sending the report! Your feedback helps us improve our services.",
                            "ZalviVo Metrics: error report sent"
                    );

                    // The report is marked NEW_ISSUE even when no event passed the filter and
                    // nothing was queued.
                    consumer.consume(new SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE));
                });
            }
        }.queue(); // Use Backgroundable for asynchronous execution

        // This returns at once. Filtering and queueing finish later on the background task.
        return true;
    }

    /**
     * This method checks if any StackTraceElement's class belongs to our package, also for cause exceptions.
     * Returns true if found, false otherwise.
     *
     */
    private boolean filter(Throwable throwable) {
        if (classnameFilter(throwable.getStackTrace())) {
            return true;
        }
        // Walks the cause chain from the outermost cause inward and stops at the first matching
        // trace.
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
            if (classnameFilter(throwable.getStackTrace())) {
                return true;
            }
        }
        return false;
    }

    private boolean classnameFilter(StackTraceElement[] stackTrace) {
        // A plain prefix match on the class name, so any subpackage counts. For example,
        // kz.zalvivo.plugins.metrics.report.Foo matches.
        return Arrays.stream(stackTrace)
                .anyMatch(element -> element.getClassName().startsWith("kz.zalvivo.plugins.metrics"));
    }

}

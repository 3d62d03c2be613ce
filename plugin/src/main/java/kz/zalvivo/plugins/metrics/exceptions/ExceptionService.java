/*
 * Turns a Throwable into the DTO sent by ExceptionActions. The base DTO holds the class name,
 * message, stack trace, IDE version, OS text and a timestamp. Each throwable in the cause chain
 * becomes its own cause entry. A missing message or an empty stack trace is filled with
 * placeholder values, so the DTO fields are never left empty.
 */
package kz.zalvivo.plugins.metrics.exceptions;

import java.util.ArrayList;
import java.util.List;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.CauseExceptionDto;
import kz.zalvivo.plugins.metrics.models.UnhandledPluginExceptionDto;

/**
 * Class Exception Service
 */
public class ExceptionService {
    private ExceptionService() {
        throw new UnsupportedOperationException("ExceptionService class cannot be instantiated! - UtilityClass");
    }

    public static UnhandledPluginExceptionDto createUnhandledDto(Throwable e, boolean isIntErrReport) {
        UnhandledPluginExceptionDto dto = createBaseDto(e);
        dto.setIntellijErrorReport(isIntErrReport);
        // The causes field is set only when a cause exists; otherwise it stays unset rather than
        // holding an empty array.
        if (e.getCause() != null) {
            dto.setCauses(buildCauses(e));
        }
        return dto;
    }

    public static CauseExceptionDto[] buildCauses(Throwable throwable) {
        List<CauseExceptionDto> causeDtos = new ArrayList<>();
        Throwable cause = throwable;
        // The starting throwable itself is not included. For A caused by B caused by C, the result
        // is [B, C], outermost first.
        while ((cause = cause.getCause()) != null) {
            causeDtos.add(createCauseDto(cause));
        }
        return causeDtos.toArray(new CauseExceptionDto[0]);
    }

    private static UnhandledPluginExceptionDto createBaseDto(Throwable e) {
        UnhandledPluginExceptionDto dto = new UnhandledPluginExceptionDto();
        dto.setExceptionClassName(e.getClass().getName());

        // Проверка сообщения на null и пустое значение
        String message = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : "The message is missing";
        dto.setMessage(message);

        // Проверка стека вызовов
        StackTraceElement[] stackTrace = (e.getStackTrace() != null && e.getStackTrace().length != 0) ? e.getStackTrace() : defaultStackTrace();
        // An empty stack trace is replaced by a single placeholder element.
        dto.setStackTrace(stackTrace);

        dto.setFullIDEName(ZalviVoMetrics.IDE_VERSION);
        dto.setUserOS(getOsInfo());
        dto.setLastTimestamp(ZalviVoMetrics.getCurrentTimestamp());
        return dto;
    }

    private static CauseExceptionDto createCauseDto(Throwable cause) {
        CauseExceptionDto causeDto = new CauseExceptionDto();
        causeDto.setExceptionClassName(cause.getClass().getName());

        // Проверка сообщения на null и пустое значение
        String causeMessage = (cause.getMessage() != null && !cause.getMessage().isEmpty()) ? cause.getMessage() : "The message is missing";
        causeDto.setMessage(causeMessage);

        // Проверка стека вызовов и установка значения по умолчанию при необходимости
        StackTraceElement[] stackTrace = (cause.getStackTrace() != null && cause.getStackTrace().length != 0) ? cause.getStackTrace() : defaultStackTrace();
        causeDto.setStackTrace(stackTrace);

        return causeDto;
    }

    private static StackTraceElement[] defaultStackTrace() {
        // The placeholder uses line number 0, so it cannot be mistaken for a real frame.
        return new StackTraceElement[]{new StackTraceElement("UnknownClass", "unknownMethod", "UnknownFile", 0)};
    }

    private static String getOsInfo() {
        try {
            // Under a security manager, property access can throw SecurityException, which gives
            // "Unknown OS". A missing property shows up as "null" in the text.
            return "OS Name: " + System.getProperty("os.name") + ", Version: " + System.getProperty("os.version");
        } catch (SecurityException e) {
            return "Unknown OS";
        }
    }
}

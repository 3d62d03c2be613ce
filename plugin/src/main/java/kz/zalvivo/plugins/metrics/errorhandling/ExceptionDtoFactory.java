package kz.zalvivo.plugins.metrics.errorhandling;

import java.util.ArrayList;
import java.util.List;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.models.CauseExceptionDto;
import kz.zalvivo.plugins.metrics.models.UnhandledPluginExceptionDto;

/**
 * ExceptionDtoFactory is responsible for creating UnhandledPluginExceptionDto objects from exceptions.
 * This class provides static methods to create these DTOs and their cause DTOs.
 */
public class ExceptionDtoFactory {
private ExceptionDtoFactory() {
    throw new UnsupportedOperationException("ExceptionService class cannot be instantiated! - " + "UtilityClass");
  }

  /**
   * The top-level exception fills the main DTO. Causes are attached only when there is at least
   * one.
   */
  public static UnhandledPluginExceptionDto createDto(Throwable exception, boolean isPluginThrewIntellijErrorReport) {
    UnhandledPluginExceptionDto unhandledPluginExceptionDTO = createUnhandledDto(exception);
    unhandledPluginExceptionDTO.setIntellijErrorReport(isPluginThrewIntellijErrorReport);

    if (exception.getCause() != null) {
      unhandledPluginExceptionDTO.setCauses(createCauses(exception));
    }

    return unhandledPluginExceptionDTO;
  }

  public static CauseExceptionDto[] createCauses(Throwable exception) {
    List<CauseExceptionDto> causes = new ArrayList<>();
    // Walks the chain from the first cause downward. The top-level exception itself is not
    // repeated here.
    while (exception.getCause() != null) {
      exception = exception.getCause();
      causes.add(createCauseDto(exception));
    }

    // The array is sized to the list, so toArray fills it in place.
    return causes.toArray(new CauseExceptionDto[causes.size()]);
  }

  /**
   * Creates a new UnhandledPluginExceptionDto from the given exception.
   *
   * @param exception the throwable exception
   * @return a DTO containing the details of the exception
   */
  private static UnhandledPluginExceptionDto createUnhandledDto(Throwable exception) {
    UnhandledPluginExceptionDto unhandledExceptionDTO = new UnhandledPluginExceptionDto();
    unhandledExceptionDTO.setExceptionClassName(exception.getClass().getName());

    String exceptionMessage = exception.getMessage();
    // A null or empty message becomes a placeholder, so the DTO always carries text.
    if (exceptionMessage == null || exceptionMessage.isEmpty()) {
      exceptionMessage = "The message is missing";
    }
    unhandledExceptionDTO.setMessage(exceptionMessage);

    StackTraceElement[] exceptionStackTrace = exception.getStackTrace();
    // An empty trace is replaced by a single placeholder frame rather than sent empty.
    if (exceptionStackTrace == null || exceptionStackTrace.length == 0) {
      exceptionStackTrace = defaultStackTrace();
    }
    unhandledExceptionDTO.setStackTrace(exceptionStackTrace);
    unhandledExceptionDTO.setFullIDEName(ZalviVoMetrics.IDE_VERSION);

    unhandledExceptionDTO.setUserOS(describeOs());

    // The timestamp is taken when the DTO is built, not when it is sent.
    unhandledExceptionDTO.setLastTimestamp(ZalviVoMetrics.getCurrentTimestamp());

    return unhandledExceptionDTO;
  }

  /**
   * Cause DTOs carry only class, message and trace, with no IDE, OS or timestamp.
   */
  private static CauseExceptionDto createCauseDto(Throwable exception) {
    CauseExceptionDto causeExceptionDTO = new CauseExceptionDto();

    causeExceptionDTO.setExceptionClassName(exception.getClass().getName());

    String exceptionMessage = exception.getMessage();
    if (exceptionMessage == null || exceptionMessage.isEmpty()) {
      exceptionMessage = "The message is missing";
    }
    causeExceptionDTO.setMessage(exceptionMessage);

    StackTraceElement[] exceptionStackTrace = exception.getStackTrace();
    if (exceptionStackTrace == null || exceptionStackTrace.length == 0) {
      exceptionStackTrace = defaultStackTrace();
    }
    causeExceptionDTO.setStackTrace(exceptionStackTrace);

    return causeExceptionDTO;
  }

  private static StackTraceElement[] defaultStackTrace() {
    return new StackTraceElement[]{new StackTraceElement("UnknownClass", "unknownMethod", "UnknownFile", 0)};
  }

  private static String describeOs() {
    // Reading system properties can throw SecurityException. An absent property appears as "null"
    // in the text.
    try {
      String osName = System.getProperty("os.name");
      String osVersion = System.getProperty("os.version");
      return "OS Name: " + osName + ", Version: " + osVersion;
    } catch (SecurityException e) {
      return "Unknown OS";
    }
  }
}

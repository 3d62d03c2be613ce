/*
 * Converts "H:M:S" strings to seconds and formats durations as short labels. A label shows at most
 * two units: seconds alone under a minute, minutes alone under an hour, and otherwise hours plus
 * any nonzero minutes.
 */
package kz.zalvivo.plugins.metrics.utils;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public class TimeConverterUtils {

    private TimeConverterUtils() {
    }

    /**
     * Exactly three colon-separated numbers are required. For example, "01:30:05" gives 3600 +
     * 1800 + 5 = 5405, and fewer parts throw ArrayIndexOutOfBoundsException.
     */
    public static long convertDateStringToSeconds(String timeString) {
        String[] parts = timeString.split(":");
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        long seconds = Long.parseLong(parts[2]);

        return hours * 3600 + minutes * 60 + seconds;
    }

    @NotNull
    public static String getTimeAsString(String totalTimeSpent) {
        String[] totalTimeSpentArray = totalTimeSpent.split(":");
        long totalHour = totalTimeSpentArray.length > 0 ? Long.parseLong(totalTimeSpentArray[0]) : 0;
        long totalMinutes = totalTimeSpentArray.length > 1 ? Long.parseLong(totalTimeSpentArray[1]) : 0;
        long totalSeconds = totalTimeSpentArray.length > 2 ? Long.parseLong(totalTimeSpentArray[2]) : 0;

        return getTimeAsString(totalHour, totalMinutes, totalSeconds);
    }

    /**
     * 5405 seconds splits into 1 hour, 30 minutes and 5 seconds and formats as "1 h 30 m", because
     * seconds are dropped once there are hours.
     */
    public static String getTimeAsString(long totalSeconds) {
        Duration duration = Duration.ofSeconds(totalSeconds);

        long hours = duration.toHours();
        long minutes = duration.toMinutesPart();
        long seconds = duration.toSecondsPart();

        return getTimeAsString(hours, minutes, seconds);
    }

    @NotNull
    private static String getTimeAsString(long totalHour, long totalMinutes, long totalSeconds) {
        String totalTimeStem;
        // Zero or negative hours fall through to smaller units. For example, (0, 0, 42) gives "42
        // s", and (0, 3, 42) gives "3 m".
        if (totalHour <= 0) {
            if (totalMinutes <= 0) {
                totalTimeStem = totalSeconds + " s";
            } else {
                totalTimeStem = totalMinutes + " m";
            }
        } else {
            totalTimeStem = totalHour + " h";
            if (totalMinutes > 0) {
                totalTimeStem += " " + totalMinutes + " m";
            }
        }
        return totalTimeStem.trim();
    }
}

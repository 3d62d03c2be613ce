package kz.zalvivo.plugins.metrics.models;

import java.math.BigDecimal;

import kz.zalvivo.plugins.metrics.models.events.ZalviVoMetricsEvent;

/**
 * One editor activity: the file, its project, whether it was a save, the line statistics and the
 * time in seconds.
 */
public record Heartbeat(String filePath,
                        String project,
                        boolean isWrite,
                        LineStatistics lineStatistics,
                        BigDecimal timestamp) implements ZalviVoMetricsEvent {
}

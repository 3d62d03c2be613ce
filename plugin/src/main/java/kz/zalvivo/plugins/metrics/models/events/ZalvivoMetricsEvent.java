package kz.zalvivo.plugins.metrics.models.events;

/**
 * Marker interface for metrics events.
 */
public interface ZalvivoMetricsEvent {
}

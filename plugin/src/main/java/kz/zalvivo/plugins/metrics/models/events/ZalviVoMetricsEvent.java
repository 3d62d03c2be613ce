package kz.zalvivo.plugins.metrics.models.events;

/**
 * Shared interface for all DTOs models used by plugin
 */
public interface ZalviVoMetricsEvent {
}

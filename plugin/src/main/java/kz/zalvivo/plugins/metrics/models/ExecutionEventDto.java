package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import kz.zalvivo.plugins.metrics.models.enums.ExecutionStatus;
import kz.zalvivo.plugins.metrics.models.enums.ExecutionType;
import kz.zalvivo.plugins.metrics.models.events.ZalviVoMetricsEvent;

/**
 * DTO object for storing run and debug event
 */
public record ExecutionEventDto(
        @JsonProperty(value = "pluginVersion") String pluginVersion,
        @JsonProperty(value = "gitBranch") String gitBranch,
        @JsonProperty(value = "gitPath") String gitPath,
        @JsonProperty(value = "gitProjectName") String gitProjectName,
        @JsonProperty(value = "timestamp") BigDecimal timestamp,
        @JsonProperty(value = "executionStatus") ExecutionStatus executionStatus,
        @JsonProperty(value = "executionProfileName") String executionProfileName,
        @JsonProperty(value = "executionClassName") String executionClassName,
        @JsonProperty(value = "moduleName") String moduleName,
        @JsonProperty(value = "executionType") ExecutionType executionType
) implements ZalviVoMetricsEvent {
}

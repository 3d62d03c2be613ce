/*
 * Immutable metrics event record holding one commit's timestamp, hash, parent hash, project name,
 * branch, author and message, each bound to a fixed JSON property name.
 */
package kz.zalvivo.plugins.metrics.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.math.BigDecimal;

import kz.zalvivo.plugins.metrics.models.events.ZalviVoMetricsEvent;

/**
 * The root name only takes effect when the Jackson mapper wraps root values; otherwise the
 * components serialize as a flat object.
 */
@JsonRootName(value = "commitRequestDto")
public record CommitRequestDto(@JsonProperty(value = "timestamp") BigDecimal timestamp,
                               @JsonProperty(value = "hash") String hash,
                               @JsonProperty(value = "parentHash") String parentHash,
                               @JsonProperty(value = "gitProjectName") String gitProjectName,
                               @JsonProperty(value = "gitBranch") String gitBranch,
                               @JsonProperty(value = "author") String author,
                               @JsonProperty(value = "message") String message) implements ZalviVoMetricsEvent {
}

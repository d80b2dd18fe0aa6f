/*
 * Only "data" is mapped, and ignoreUnknown skips the rest. A reply of {} still parses into a
 * response whose data is null.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parsed from the list endpoint reply; only the page under "data" is read.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListKrResponse {
    @JsonProperty("data")
    private PageKnowledgeInfo data;
}

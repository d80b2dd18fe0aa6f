/*
 * Jackson fills paasAssetId and description from each item of a list page, and ignoreUnknown lets
 * any other property in the item pass without failing the parse.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One repository in a PageKnowledgeInfo list. Other properties of the reply are ignored.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KnowledgeInfo {
    @JsonProperty("paasAssetId")
    private String paasAssetId;

    @JsonProperty("description")
    private String description;
}

/*
 * Holds a repository id and its description, which Jackson writes under the keys "id" and
 * "description".
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A cached repository as the knowledge tools describe it to the agent.
 */
@Data
@NoArgsConstructor
public class KnowledgeDescription {
    @JsonProperty("id")
    private String id;

    @JsonProperty("description")
    private String description;
}

/*
 * One query hit read from JSON; every field, including similarity and corpus_create_time, stays a
 * raw String, and Lombok generates the accessors Jackson uses.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class QueryRes {
    @JsonProperty("top_near")
    private String topNear;

    @JsonProperty("similarity")
    private String similarity;

    @JsonProperty("org_data")
    private String orgData;

    @JsonProperty("data_hash_id")
    private String dataHashId;

    @JsonProperty("knowledge_repo_id")
    private String knowledgeRepoId;

    @JsonProperty("corpus_create_time")
    private String corpusCreateTime;
}

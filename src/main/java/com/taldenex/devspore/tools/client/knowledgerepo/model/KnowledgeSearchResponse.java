/*
 * Holds the parsed search reply, mapping snake_case JSON names to fields; an absent count stays 0,
 * and absent lists or strings stay null.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KnowledgeSearchResponse {
    @JsonProperty("query_res")
    private List<QueryRes> queryRes;
    @JsonProperty("count")
    private int count;
    @JsonProperty("result_type")
    private String resultType;
    @JsonProperty("has_permission_repo_ids")
    private List<String> hasPermissionRepoIds;
}

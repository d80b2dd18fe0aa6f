/*
 * Request body for a knowledge query, written by Jackson under snake_case keys: the query data,
 * the retrieval methods, the repository ids to search, the result type and the result count.
 * defaultQueryKnowledgeBody fills in the methods, result type and count, and leaves data and
 * knowledgeRepoIds null for the caller to set before sending.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class QueryKnowledgeBody {
    @JsonProperty(value = "data", required = true)
    private String data;

    @JsonProperty(value = "retrieve_method", required = true)
    private List<RetrieveMethod> retrieveMethods;

    @JsonProperty(value = "knowledge_repo_ids", required = true)
    private List<String> knowledgeRepoIds;

    @JsonProperty(value = "result_type", required = true)
    private String resultType;

    /**
     * Primitive int, so a body whose count was never set carries 0 rather than an absent value.
     */
    @JsonProperty(value = "top_k", required = true)
    private int topK;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<RetrieveMethod> getRetrieveMethods() {
        return retrieveMethods;
    }

    public void setRetrieveMethods(List<RetrieveMethod> retrieveMethods) {
        this.retrieveMethods = retrieveMethods;
    }

    public List<String> getKnowledgeRepoIds() {
        return knowledgeRepoIds;
    }

    public void setKnowledgeRepoIds(List<String> knowledgeRepoIds) {
        this.knowledgeRepoIds = knowledgeRepoIds;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    /**
     * Builds a new body with three vector retrievals in this order: def/title, def/description,
     * then text. It also sets result type org_data and topK 3, so for example a query returns at
     * most the 3 top hits if the service honours top_k.
     */
    public static QueryKnowledgeBody defaultQueryKnowledgeBody() {
        QueryKnowledgeBody defaultBody = new QueryKnowledgeBody();
        // Arrays.asList returns a fixed-size list, so entries can be replaced, but adding or
        // removing a method throws UnsupportedOperationException.
        defaultBody.setRetrieveMethods(Arrays.asList(
                RetrieveMethod.defaultDefTitleRetrieveMethod(),
                RetrieveMethod.defaultDefDescriptionRetrieveMethod(),
                RetrieveMethod.defaultRetrieveMethod()));
        defaultBody.setResultType("org_data");
        defaultBody.setTopK(3);
        return defaultBody;
    }
}

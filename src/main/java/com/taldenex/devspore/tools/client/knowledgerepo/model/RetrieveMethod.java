/*
 * Describes one retrieval step in a knowledge query, written by Jackson under snake_case keys,
 * with all four settings held as Strings. The three static factories each return a new instance
 * and differ only in retrieveData: "text", "def/title" or "def/description". They share query
 * "text", method "vector" and weight "1". QueryKnowledgeBody.defaultQueryKnowledgeBody uses all
 * three, so changing a factory changes the default request.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RetrieveMethod {
    @JsonProperty(value = "query", required = true)
    private String query;

    @JsonProperty(value = "retrieve_data", required = true)
    private String retrieveData;

    @JsonProperty(value = "retrieve_method", required = true)
    private String retrieveMethod;

    /**
     * Kept as a String such as "1" rather than a number, so the JSON carries the weight quoted.
     */
    @JsonProperty(value = "retrieve_weight", required = true)
    private String retrieveWeight;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getRetrieveData() {
        return retrieveData;
    }

    public void setRetrieveData(String retrieveData) {
        this.retrieveData = retrieveData;
    }

    public String getRetrieveMethod() {
        return retrieveMethod;
    }

    public void setRetrieveMethod(String retrieveMethod) {
        this.retrieveMethod = retrieveMethod;
    }

    public String getRetrieveWeight() {
        return retrieveWeight;
    }

    public void setRetrieveWeight(String retrieveWeight) {
        this.retrieveWeight = retrieveWeight;
    }

    /**
     * Each call creates a fresh object, so a caller can adjust the returned method without
     * affecting defaults handed out elsewhere.
     */
    public static RetrieveMethod defaultRetrieveMethod() {
        RetrieveMethod defaultRetrieveMethod = new RetrieveMethod();
        defaultRetrieveMethod.setQuery("text");
        defaultRetrieveMethod.setRetrieveData("text");
        defaultRetrieveMethod.setRetrieveMethod("vector");
        defaultRetrieveMethod.setRetrieveWeight("1");
        return defaultRetrieveMethod;
    }

    /**
     * Same settings as defaultRetrieveMethod except that retrieveData points at def/title.
     */
    public static RetrieveMethod defaultDefTitleRetrieveMethod() {
        RetrieveMethod defaultRetrieveMethod = new RetrieveMethod();
        defaultRetrieveMethod.setQuery("text");
        defaultRetrieveMethod.setRetrieveData("def/title");
        defaultRetrieveMethod.setRetrieveMethod("vector");
        defaultRetrieveMethod.setRetrieveWeight("1");
        return defaultRetrieveMethod;
    }

    /**
     * Same settings as defaultRetrieveMethod except that retrieveData points at def/description.
     */
    public static RetrieveMethod defaultDefDescriptionRetrieveMethod() {
        RetrieveMethod defaultRetrieveMethod = new RetrieveMethod();
        defaultRetrieveMethod.setQuery("text");
        defaultRetrieveMethod.setRetrieveData("def/description");
        defaultRetrieveMethod.setRetrieveMethod("vector");
        defaultRetrieveMethod.setRetrieveWeight("1");
        return defaultRetrieveMethod;
    }
}

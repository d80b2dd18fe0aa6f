/*
 * Holds one page of knowledge entries read from JSON, with the paging counters kept alongside the
 * entries in list.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString that Jackson uses together
 * with the field annotations.
 */
@Data
public class PageKnowledgeInfo {
    @JsonProperty("pageNum")
    private int pageNum;

    @JsonProperty("pageSize")
    private int pageSize;

    @JsonProperty("size")
    private int size;

    @JsonProperty("startRow")
    private int startRow;

    @JsonProperty("endRow")
    private int endRow;

    @JsonProperty("pages")
    private int pages;

    private int prePage;

    private int nextPage;

    @JsonProperty("isFirstPage")
    private boolean isFirstPage;

    @JsonProperty("isLastPage")
    private boolean isLastPage;

    @JsonProperty("hasPreviousPage")
    private boolean hasPreviousPage;

    @JsonProperty("hasNextPage")
    private boolean hasNextPage;

    private int navigatePages;

    private List<Integer> navigatepageNums;

    private int navigateFirstPage;

    private int navigateLastPage;

    @JsonProperty("total")
    private int total;

    @JsonProperty("list")
    private List<KnowledgeInfo> list;
}

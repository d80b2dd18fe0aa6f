/*
 * Forms the JSON payload for listing repositories. Null strings and lists are omitted, but
 * primitive fields always appear, so an unset page_num or page_size goes out as 0 and
 * is_need_item_num as false.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListKrRequestBody {
    @JsonProperty("page_num")
    private int pageNum;
    @JsonProperty("page_size")
    private int pageSize;
    @JsonProperty("name")
    private String name;
    @JsonProperty("krset_name")
    private String krsetName;
    @JsonProperty("kb_type")
    private String kbType;
    @JsonProperty("creator_id")
    private String creatorId;
    @JsonProperty("tag_list")
    private List<String> tagList;
    @JsonProperty("is_need_item_num")
    private boolean isNeedItemNum;
    /**
     * Defaults to Scope.ALL, so scope is always sent unless explicitly set to null.
     */
    @JsonProperty("scope")
    private Scope scope = Scope.ALL;
    @JsonProperty("project_id")
    private String projectId;
}

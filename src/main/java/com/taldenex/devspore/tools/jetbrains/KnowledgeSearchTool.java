/*
 * Loads the knowledge repository list through KnowledgeRepoClient into a static map keyed by asset
 * id, and runs searches restricted to ids in that map. init fills the map; search validates a
 * KnowledgeSearchRequest, narrowing its ids and clamping topK, and then call builds the query and
 * sends it through KnowledgeRepoClient. Since the map is static, repositories loaded by any
 * instance are accepted by all of them. KnowledgeSearchRequest is the JSON-mapped input, and
 * KnowledgeRepoSearchTool uses it too.
 */
package com.taldenex.devspore.tools.jetbrains;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.taldenex.devspore.tools.client.knowledgerepo.KnowledgeRepoClient;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeDescription;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeInfo;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrRequest;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.QueryKnowledgeBody;
import com.taldenex.devspore.tools.client.knowledgerepo.model.QueryKnowledgeRequest;
import com.taldenex.devspore.tools.core.ValidationResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KnowledgeSearchTool {
    /**
     * Shared by all instances and only added to; it is not the same map as the cache in
     * KnowledgeRepoSearchTool.
     */
    public static Map<String, KnowledgeDescription> KNOWLEDGE_REPO_CACHE = new ConcurrentHashMap<>();

    public KnowledgeSearchTool() {

    }

    /**
     * Until some init loads at least one repository, the cache is empty and validateInput rejects
     * every request with code 2.
     */
    public void init(ListKrRequest listKrRequest) {
        ListKrResponse listKrResponse = KnowledgeRepoClient.listKr(listKrRequest);
        if (listKrResponse == null || listKrResponse.getData() == null || listKrResponse.getData().getList() == null) {
            return;
        }
        for (KnowledgeInfo knowledgeInfo : listKrResponse.getData().getList()) {
            // Entries without an asset id are skipped, because the id is the cache key.
            if (knowledgeInfo.getPaasAssetId() == null || knowledgeInfo.getPaasAssetId().isEmpty()) {
                continue;
            }
            KnowledgeDescription knowledgeDescription = new KnowledgeDescription();
            knowledgeDescription.setId(knowledgeInfo.getPaasAssetId());
            knowledgeDescription.setDescription(knowledgeInfo.getDescription());
            // An id that is already cached keeps its old description, so repeated init calls only
            // add new ids.
            KNOWLEDGE_REPO_CACHE.putIfAbsent(knowledgeInfo.getPaasAssetId(), knowledgeDescription);
        }
    }

    public List<KnowledgeDescription> description() {
        return KNOWLEDGE_REPO_CACHE.values().stream().collect(Collectors.toList());
    }

    /**
     * Returns null both when validation fails and when any exception is thrown, and the log shows
     * which of the two happened.
     */
    public KnowledgeSearchResponse search(KnowledgeSearchRequest request) {
        try {
            ValidationResult validationResult = validateInput(request);
            if (!validationResult.isValid()) {
                log.error("Validation failed: {}", validationResult.getMessage());
                return null;
            }
            return call(request);
        } catch (Exception e) {
            log.error("Error executing knowledge search", e);
            return null;
        }
    }

    /**
     * Checks run in order: an empty or blank query fails with code 1, then id matching can fail
     * with code 2, then topK is clamped, which never fails.
     */
    public ValidationResult validateInput(KnowledgeSearchRequest request) {
        if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
            return ValidationResult.failure("query cannot be empty", 1);
        }
        log.info("Init knowledge repo ids is {}, LLM generate repo ids is {}", KNOWLEDGE_REPO_CACHE.keySet(), request.getKnowledgeIds());
        // Ids not in the cache are removed from the caller's own list; if none remain, as with
        // request [x] against cache {a}, the request fails.
        request.getKnowledgeIds().retainAll(KNOWLEDGE_REPO_CACHE.keySet());
        if (request.getKnowledgeIds().isEmpty()) {
            return ValidationResult.failure("knowledge_ids is empty or not match", 2);
        }
        // A topK of 0 or below becomes 1, and anything above 10 becomes 10.
        if (request.getTopK() < 1) {
            request.setTopK(1);
        }
        if (request.getTopK() > 10) {
            request.setTopK(10);
        }
        return ValidationResult.success();
    }

    /**
     * Uses the ids and topK exactly as they stand, relying on validateInput to have cleaned them.
     */
    public KnowledgeSearchResponse call(KnowledgeSearchRequest request) {
        QueryKnowledgeRequest queryKnowledgeRequest = new QueryKnowledgeRequest();
        queryKnowledgeRequest.setBaseUrl(request.getBaseUrl());
        queryKnowledgeRequest.setAuthToken(request.getAuthToken());
        queryKnowledgeRequest.setAk(request.getAk());
        queryKnowledgeRequest.setSk(request.getSk());
        queryKnowledgeRequest.setSecurityToken(request.getSecurityToken());

        QueryKnowledgeBody body = QueryKnowledgeBody.defaultQueryKnowledgeBody();
        // escapeJson stops quotes and backslashes in the query from ending the text string early;
        // a tab, for example, becomes \t.
        body.setData(String.format("{\"text\": \"%s\"}", escapeJson(request.getQuery())));
        body.setKnowledgeRepoIds(request.getKnowledgeIds());
        body.setTopK(request.getTopK());

        queryKnowledgeRequest.setBody(body);
        return KnowledgeRepoClient.queryKnowledge(queryKnowledgeRequest);
    }

    // Escapes text for use inside a JSON string literal
    private static String escapeJson(String text) {
        if (text == null) {
            return null;
        }
        // Quotes, backslashes and every control character are escaped, as JSON requires.
        return new String(JsonStringEncoder.getInstance().quoteAsString(text));
    }

    /**
     * Read from JSON with snake_case names such as base_url and top_k; Lombok adds a getter and
     * setter for every field.
     */
    @Setter
    @Getter
    public static class KnowledgeSearchRequest {
        @JsonProperty(value = "base_url", required = true)
        private String baseUrl;

        @JsonProperty(value = "auth_token", required = true)
        private String authToken;

        @JsonProperty(value = "ak", required = false)
        private String ak;

        @JsonProperty(value = "sk", required = false)
        private String sk;

        @JsonProperty(value = "security_token", required = false)
        private String securityToken;

        @JsonProperty(value = "query", required = true)
        @JsonPropertyDescription("The search query to use")
        public String query;

        @JsonProperty("knowledge_ids")
        public List<String> knowledgeIds;

        /**
         * Used whenever the JSON has no top_k or a constructor without topK is called.
         */
        @JsonProperty("top_k")
        public int topK = 5;

        public KnowledgeSearchRequest() {
        }

        /**
         * ak, sk and securityToken stay null and topK stays 5.
         */
        public KnowledgeSearchRequest(String baseUrl, String authToken, String query, List<String> knowledgeIds) {
            this.baseUrl = baseUrl;
            this.authToken = authToken;
            this.query = query;
            this.knowledgeIds = knowledgeIds;
        }

        public KnowledgeSearchRequest(String baseUrl, String authToken, String query, List<String> knowledgeIds, int topK) {
            this.baseUrl = baseUrl;
            this.authToken = authToken;
            this.query = query;
            this.knowledgeIds = knowledgeIds;
            this.topK = topK;
        }
    }
}

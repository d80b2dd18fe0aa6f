/*
 * Fills a static map of knowledge repositories from a caller-supplied list function, then answers
 * searches by checking each request against that map and handing a built query to a
 * caller-supplied search function. init must run first: it stores both functions and loads the
 * map, and validateInput later keeps only request ids found in it. Because the map is static,
 * every instance reads and adds to the same entries. search wraps validation and call, logs
 * failures and returns null instead of throwing.
 */
package com.taldenex.devspore.tools.jetbrains;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KnowledgeRepoSearchTool {
    /**
     * Keyed by paasAssetId and only ever added to, so ids loaded through any instance stay valid
     * for all of them; this is a different map from the one in KnowledgeSearchTool.
     */
    public static Map<String, KnowledgeDescription> KNOWLEDGE_REPO_CACHE = new ConcurrentHashMap<>();

    private Function<ListKrRequest, ListKrResponse> listKrFunction;

    private Function<QueryKnowledgeRequest, KnowledgeSearchResponse> knowledgeSearchFunction;

    public KnowledgeRepoSearchTool() {

    }

    /**
     * Both functions must be set before initialize runs, because initialize calls listKrFunction
     * directly.
     */
    public void init(Function<ListKrRequest, ListKrResponse> listKrFunction, Function<QueryKnowledgeRequest, KnowledgeSearchResponse> knowledgeSearchFunction,
                     ListKrRequest listKrRequest) {
        this.listKrFunction = listKrFunction;
        this.knowledgeSearchFunction = knowledgeSearchFunction;
        initialize(listKrRequest);
    }

    /**
     * Fetches the list once and copies each repository that has a non-empty asset id into the
     * cache as an id and description pair; a null response, data or list leaves the cache
     * unchanged.
     */
    public void initialize(ListKrRequest listKrRequest) {
        ListKrResponse listKrResponse = listKrFunction.apply(listKrRequest);
        if (listKrResponse == null || listKrResponse.getData() == null || listKrResponse.getData().getList() == null) {
            return;
        }
        for (KnowledgeInfo knowledgeInfo : listKrResponse.getData().getList()) {
            if (knowledgeInfo.getPaasAssetId() == null || knowledgeInfo.getPaasAssetId().isEmpty()) {
                continue;
            }
            KnowledgeDescription knowledgeDescription = new KnowledgeDescription();
            knowledgeDescription.setId(knowledgeInfo.getPaasAssetId());
            knowledgeDescription.setDescription(knowledgeInfo.getDescription());
            // putIfAbsent keeps the first description seen for an id: if repo "a" is cached as
            // "old", a later list saying "new" does not replace it.
            KNOWLEDGE_REPO_CACHE.putIfAbsent(knowledgeInfo.getPaasAssetId(), knowledgeDescription);
        }
    }

    /**
     * Builds a new list from the cache values, so callers can change it without touching the
     * cache; its order follows the map's iteration.
     */
    public List<KnowledgeDescription> description() {
        return KNOWLEDGE_REPO_CACHE.values().stream().collect(Collectors.toList());
    }

    /**
     * Null means either invalid input or a failure; an exception from validation, such as a null
     * knowledge id list, or from the search function is logged here rather than thrown.
     */
    public KnowledgeSearchResponse search(KnowledgeSearchTool.KnowledgeSearchRequest request) {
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

    public ValidationResult validateInput(KnowledgeSearchTool.KnowledgeSearchRequest request) {
        if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
            return ValidationResult.failure("query cannot be empty", 1);
        }
        log.info("Init knowledge repo ids is {}, LLM generate repo ids is {}", KNOWLEDGE_REPO_CACHE.keySet(), request.getKnowledgeIds());
        // Unknown ids are removed from the caller's own list: with cache {a, b} and request [a, c]
        // the list becomes [a], so that list has to be modifiable.
        request.getKnowledgeIds().retainAll(KNOWLEDGE_REPO_CACHE.keySet());
        if (request.getKnowledgeIds().isEmpty()) {
            return ValidationResult.failure("knowledge_ids is empty or not match", 2);
        }
        // topK is clamped to 1..10: 0 becomes 1, 25 becomes 10, and 5 is left alone.
        if (request.getTopK() < 1) {
            request.setTopK(1);
        }
        if (request.getTopK() > 10) {
            request.setTopK(10);
        }
        return ValidationResult.success();
    }

    /**
     * Does no checks of its own; search runs validateInput first, so the ids and topK arrive
     * already narrowed and clamped.
     */
    public KnowledgeSearchResponse call(KnowledgeSearchTool.KnowledgeSearchRequest request) {
        QueryKnowledgeRequest queryKnowledgeRequest = new QueryKnowledgeRequest();
        queryKnowledgeRequest.setBaseUrl(request.getBaseUrl());
        queryKnowledgeRequest.setAuthToken(request.getAuthToken());
        queryKnowledgeRequest.setAk(request.getAk());
        queryKnowledgeRequest.setSk(request.getSk());
        queryKnowledgeRequest.setSecurityToken(request.getSecurityToken());

        QueryKnowledgeBody body = QueryKnowledgeBody.defaultQueryKnowledgeBody();
        // The escaped query sits between the quotes, so He said "hi" becomes {"text": "He said
        // \"hi\""} and the data stays valid JSON.
        body.setData(String.format("{\"text\": \"%s\"}", escapeJson(request.getQuery())));
        body.setKnowledgeRepoIds(request.getKnowledgeIds());
        body.setTopK(request.getTopK());

        queryKnowledgeRequest.setBody(body);
        return knowledgeSearchFunction.apply(queryKnowledgeRequest);
    }

    // Escapes text for use inside a JSON string literal
    private static String escapeJson(String text) {
        if (text == null) {
            return null;
        }
        // Quotes, backslashes and every control character are escaped, as JSON requires.
        return new String(JsonStringEncoder.getInstance().quoteAsString(text));
    }
}

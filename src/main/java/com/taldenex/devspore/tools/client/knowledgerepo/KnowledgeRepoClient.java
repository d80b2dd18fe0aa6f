/*
 * Sends JSON POST requests to a knowledge repository service, one for a knowledge search and one
 * for listing repositories, and maps the JSON reply into a response model. Each call builds its
 * own HTTP client and serializes only the request's body object. It authenticates with the
 * supplied auth token header or, when that token is null, with headers from signing an SDK request
 * built from the same URL, method and body with the access and secret keys. Every failure, whether
 * a non-200 status or any exception, is logged and becomes a null return, so callers must check
 * for null.
 */
package com.taldenex.devspore.tools.client.knowledgerepo;

import static org.apache.http.client.utils.HttpClientUtils.closeQuietly;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.devspore.tools.client.knowledgerepo.model.Credentials;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrRequest;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.QueryKnowledgeRequest;
import com.taldenex.devspore.tools.util.HttpClientUtils;
import com.taldenex.sdk.core.auth.AKSKSigner;
import com.taldenex.sdk.core.http.HttpMethod;
import com.taldenex.sdk.core.http.HttpRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

@Slf4j
public class KnowledgeRepoClient {
    private static final String QUERY_API_ENDPOINT = "/api/v1/knowledges";
    private static final String LIST_KR_API_ENDPOINT = "/ragGateway/ipdragKbs/kr/list";
    /**
     * Shared by both methods with default settings, so a reply field the models do not declare
     * makes readValue throw, which ends as a null return.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // 知识检索
    public static KnowledgeSearchResponse queryKnowledge(QueryKnowledgeRequest queryKnowledgeRequest) {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            // A fresh client per call, closed in finally, so nothing is pooled or reused across
            // calls.
            httpClient = HttpClientUtils.createApacheHttpClient();

            HttpPost httpPost = new HttpPost(URI.create(queryKnowledgeRequest.getBaseUrl() + QUERY_API_ENDPOINT));

            // Only getBody() goes on the wire; base URL, token and keys are used for the address
            // and headers but never serialized into the payload.
            StringEntity entity = new StringEntity(OBJECT_MAPPER.writeValueAsString(queryKnowledgeRequest.getBody()), StandardCharsets.UTF_8);
            httpPost.setEntity(entity);

            // A non-null auth token wins outright: ak, sk and security token are then ignored,
            // even if set.
            if (queryKnowledgeRequest.getAuthToken() != null) {
                httpPost.setHeader("X-Auth-Token", queryKnowledgeRequest.getAuthToken());
            } else {
                // The SDK request mirrors the POST's endpoint, method and body text so the signer
                // works over the same content that is sent; the body is serialized a second time
                // here and must yield the same text.
                HttpRequest.HttpRequestBuilder builder = HttpRequest.newBuilder()
                        .withEndpoint(queryKnowledgeRequest.getBaseUrl() + QUERY_API_ENDPOINT)
                        .withMethod(HttpMethod.POST)
                        .withBodyAsString(OBJECT_MAPPER.writeValueAsString(queryKnowledgeRequest.getBody()));

                // Added to the builder so the signer sees it, and to the POST so it is actually
                // sent.
                if (queryKnowledgeRequest.getSecurityToken() != null) {
                    builder.addHeader("X-Security-Token", queryKnowledgeRequest.getSecurityToken());
                    httpPost.setHeader("X-Security-Token", queryKnowledgeRequest.getSecurityToken());
                }

                Credentials credentials = new Credentials();
                credentials.setAk(queryKnowledgeRequest.getAk());
                credentials.setSk(queryKnowledgeRequest.getSk());

                // Only the returned header map is used; the built SDK request itself is discarded
                // after signing.
                Map<String, String> signedHeaders = AKSKSigner.sign(builder.build(), credentials);
                for (Map.Entry<String, String> entry: signedHeaders.entrySet()) {
                    // Header names are lowercased when copied, and addHeader keeps any earlier
                    // header of the same name.
                    httpPost.addHeader(entry.getKey().toLowerCase(), entry.getValue());
                }
            }

            // Set after signing, so these headers were not part of the request the signer
            // received.
            httpPost.setHeader("Agent-Type", "RagAgent");
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("X-Language", "Zh-cn");

            response = httpClient.execute(httpPost);

            // Any status other than 200, including other 2xx codes such as 201 or 204, counts as
            // failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                log.error("Error: HTTP " + response.getStatusLine().getStatusCode() + " - " + response.getEntity());
                return null;
            }

            String responseBody = EntityUtils.toString(response.getEntity());

            return OBJECT_MAPPER.readValue(responseBody, KnowledgeSearchResponse.class);
        } catch (Exception e) {
            // URI, serialization, signing, network and parsing errors all end here with a null
            // result.
            log.error("Error searching code: " + e.getMessage());
            return null;
        } finally {
            // Closed on every path, so no connection or pool outlives the call.
            closeQuietly(response);
            closeQuietly(httpClient);
        }
    }

    // 获取知识仓库列表
    public static ListKrResponse listKr(ListKrRequest listKrRequest) {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            // Same flow as queryKnowledge against the list endpoint; the one difference is that
            // only Agent-Type is added after auth, with no Content-Type or X-Language header.
            httpClient = HttpClientUtils.createApacheHttpClient();

            HttpPost httpPost = new HttpPost(URI.create(listKrRequest.getBaseUrl() + LIST_KR_API_ENDPOINT));

            StringEntity entity = new StringEntity(OBJECT_MAPPER.writeValueAsString(listKrRequest.getBody()), StandardCharsets.UTF_8);
            httpPost.setEntity(entity);

            // As in queryKnowledge, a non-null auth token skips signing entirely.
            if (listKrRequest.getAuthToken() != null) {
                httpPost.setHeader("X-Auth-Token", listKrRequest.getAuthToken());
            } else {
                HttpRequest.HttpRequestBuilder builder = HttpRequest.newBuilder()
                        .withEndpoint(listKrRequest.getBaseUrl() + LIST_KR_API_ENDPOINT)
                        .withMethod(HttpMethod.POST)
                        .withBodyAsString(OBJECT_MAPPER.writeValueAsString(listKrRequest.getBody()));

                if (listKrRequest.getSecurityToken() != null) {
                    builder.addHeader("X-Security-Token", listKrRequest.getSecurityToken());
                    httpPost.setHeader("X-Security-Token", listKrRequest.getSecurityToken());
                }

                Credentials credentials = new Credentials();
                credentials.setAk(listKrRequest.getAk());
                credentials.setSk(listKrRequest.getSk());

                Map<String, String> signedHeaders = AKSKSigner.sign(builder.build(), credentials);
                for (Map.Entry<String, String> entry: signedHeaders.entrySet()) {
                    httpPost.addHeader(entry.getKey().toLowerCase(), entry.getValue());
                }
            }

            httpPost.setHeader("Agent-Type", "RagAgent");

            response = httpClient.execute(httpPost);

            // Non-200 replies return null just like exceptions, so callers cannot tell the two
            // apart.
            if (response.getStatusLine().getStatusCode() != 200) {
                log.error("Error: HTTP " + response.getStatusLine().getStatusCode() + " - " + response.getEntity());
                return null;
            }

            String responseBody = EntityUtils.toString(response.getEntity());

            // Parses with the shared mapper, so undeclared fields in the list reply also make this
            // throw and return null.
            return OBJECT_MAPPER.readValue(responseBody, ListKrResponse.class);
        } catch (Exception e) {
            log.error("Error searching code: " + e.getMessage());
            return null;
        } finally {
            // Closed on every path, so no connection or pool outlives the call.
            closeQuietly(response);
            closeQuietly(httpClient);
        }
    }
}

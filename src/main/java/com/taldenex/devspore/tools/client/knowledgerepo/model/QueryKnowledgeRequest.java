/*
 * Carries one knowledge query: the endpoint, the credentials and the body. With NON_NULL, any
 * field left null is dropped from the JSON, so an unset auth_token is omitted rather than sent as
 * null.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Like ListKrRequest: the target URL and auth settings beside the body. Only body is serialized
 * into the POST.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueryKnowledgeRequest {
    @JsonProperty(required = true, value = "base_url")
    private String baseUrl;
    /**
     * When this is null, ak and sk are used to sign the request instead.
     */
    @JsonProperty(required = false, value = "auth_token")
    private String authToken;
    @JsonProperty(required = true, value = "body")
    private QueryKnowledgeBody body;
    /**
     * Used with sk when authToken is null; in the tests, a wrong sk makes the search return null.
     */
    @JsonProperty(required = false, value = "ak")
    private String ak;
    @JsonProperty(required = false, value = "sk")
    private String sk;
    /**
     * Optional, and sent beside ak and sk when a request is signed.
     */
    @JsonProperty(required = false, value = "security_token")
    private String securityToken;
}

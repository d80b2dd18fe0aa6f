// Stand-in for the com.taldenex.sdk.core SDK's request: what AKSKSigner signs.
package com.taldenex.sdk.core.http;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class HttpRequest {
    private final String endpoint;
    private final HttpMethod method;
    private final String bodyAsString;
    private final Map<String, String> headers;

    private HttpRequest(HttpRequestBuilder builder) {
        this.endpoint = builder.endpoint;
        this.method = builder.method;
        this.bodyAsString = builder.bodyAsString;
        this.headers = new LinkedHashMap<>(builder.headers);
    }

    public static HttpRequestBuilder newBuilder() {
        return new HttpRequestBuilder();
    }

    public static class HttpRequestBuilder {
        private String endpoint;
        private HttpMethod method;
        private String bodyAsString = "";
        private final Map<String, String> headers = new LinkedHashMap<>();

        public HttpRequestBuilder withEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public HttpRequestBuilder withMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public HttpRequestBuilder withBodyAsString(String bodyAsString) {
            this.bodyAsString = bodyAsString;
            return this;
        }

        public HttpRequestBuilder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}

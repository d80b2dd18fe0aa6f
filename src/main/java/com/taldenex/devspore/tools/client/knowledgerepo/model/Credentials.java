/*
 * Adapts the SDK's credential base class so it can carry an access and secret key into
 * AKSKSigner.sign; every override is empty or returns null, so nothing here fetches, derives,
 * refreshes or clones credentials.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.auth.AbstractCredentials;
import com.taldenex.sdk.core.auth.ICredential;
import com.taldenex.sdk.core.http.HttpClient;
import com.taldenex.sdk.core.http.HttpRequest;

import java.util.concurrent.CompletableFuture;

public class Credentials extends AbstractCredentials {
    @Override
    public CompletableFuture<ICredential> processAuthParams(HcClient client, String region) {
        // Null instead of a future; the client only hands this object to the signer and never
        // calls these methods itself.
        return null;
    }

    @Override
    public void processDerivedAuthParams(String serviceName, String region) {

    }

    @Override
    public CompletableFuture<HttpRequest> processAuthRequest(HttpRequest request, HttpClient httpClient) {
        return null;
    }

    @Override
    protected void updateAuthTokenByIdToken(HttpClient client) {

    }

    @Override
    public ICredential deepClone() {
        return null;
    }
}

// Stand-in for the com.taldenex.sdk.core SDK's credentials: an AK/SK pair for AKSKSigner, and the
// hooks that model/Credentials overrides.
package com.taldenex.sdk.core.auth;

import com.taldenex.sdk.core.HcClient;
import com.taldenex.sdk.core.http.HttpClient;
import com.taldenex.sdk.core.http.HttpRequest;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractCredentials implements ICredential {
    private String ak;

    private String sk;

    public abstract CompletableFuture<ICredential> processAuthParams(HcClient client, String region);

    public abstract void processDerivedAuthParams(String serviceName, String region);

    public abstract CompletableFuture<HttpRequest> processAuthRequest(HttpRequest request, HttpClient httpClient);

    protected abstract void updateAuthTokenByIdToken(HttpClient client);

    public abstract ICredential deepClone();
}

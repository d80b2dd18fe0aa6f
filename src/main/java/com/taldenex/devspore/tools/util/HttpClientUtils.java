/*
 * Creates Apache HttpClient instances; each client returned belongs to the caller, who must close
 * it.
 */
package com.taldenex.devspore.tools.util;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {
    /**
     * A new client with the library's default settings on each call.
     */
    public static CloseableHttpClient createApacheHttpClient() {
        return HttpClients.createDefault();
    }
}

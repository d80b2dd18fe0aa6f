// Stand-in for the com.taldenex.sdk.core SDK's HTTP client, which this library only names in
// Credentials' overrides.
package com.taldenex.sdk.core.http;

public interface HttpClient {
}

// Stand-in for the com.taldenex.sdk.core SDK's HTTP methods.
package com.taldenex.sdk.core.http;

public enum HttpMethod {
    POST
}

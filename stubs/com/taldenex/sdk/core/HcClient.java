// Stand-in for the com.taldenex.sdk.core SDK's client, which this library only names in
// Credentials' overrides.
package com.taldenex.sdk.core;

public class HcClient {
}

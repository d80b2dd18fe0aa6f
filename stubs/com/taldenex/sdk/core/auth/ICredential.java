// Stand-in for the com.taldenex.sdk.core SDK's credential type.
package com.taldenex.sdk.core.auth;

public interface ICredential {
}

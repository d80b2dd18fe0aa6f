/*
 * Five scope values; their declaration order fixes ordinal() and compareTo results.
 */
package com.taldenex.devspore.tools.client.knowledgerepo.model;

public enum Scope {
    PERSON,

    PROJECT,

    DOMAIN,

    PUBLIC,

    ALL
}

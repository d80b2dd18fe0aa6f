/*
 * The private constructor leaves only two ways to build a result. success() fixes the message to
 * null and the code to 0, while failure() carries the caller's message and code. Lombok generates
 * isValid, getMessage and getCode.
 */
package com.taldenex.devspore.tools.core;

import lombok.Getter;

/**
 * Outcome of a tool's input check: valid, or a message and a code telling why not.
 */
@Getter
public class ValidationResult {
    private final boolean valid;
    private final String message;
    private final int code;

    private ValidationResult(boolean valid, String message, int code) {
        this.valid = valid;
        this.message = message;
        this.code = code;
    }

    public static ValidationResult success() {
        return new ValidationResult(true, null, 0);
    }

    public static ValidationResult failure(String message, int code) {
        return new ValidationResult(false, message, code);
    }
}

/*
 * Ad server answer status, with a case-insensitive parse that gives null for anything else.
 */
package com.privito.sdk.mediation;

/**
 * Status of an ad server answer, and the reason given to onAdFailed.
 */
public enum ResponseStatus {
    OK, EMPTY, ERROR;

    /**
     * Case-insensitive match on the constant name; null for unknown or null input.
     */
    public static ResponseStatus parse(String status) {
        for (ResponseStatus type : ResponseStatus.values()) {
            // Example: "ok" and "Ok" give OK. A null status never matches, so it gives null.
            if (type.name().equalsIgnoreCase(status)) {
                return type;
            }
        }

        return null;
    }
}

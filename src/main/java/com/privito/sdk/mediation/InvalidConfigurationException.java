/*
 * Checked exception that carries only a message, so every caller of the adapter factories must
 * catch it or declare it.
 */
package com.privito.sdk.mediation;

/**
 * An ad or adapter that cannot be built as configured.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}

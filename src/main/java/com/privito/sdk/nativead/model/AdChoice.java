/*
 * Exposes one value for that mark, the URL its click opens.
 */
package com.privito.sdk.nativead.model;

/**
 * The "AdChoices" mark of a native ad: where a click on it leads.
 */
public interface AdChoice {

    String getClickUrl();
}

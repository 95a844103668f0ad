/*
 * Declares a factory that turns an endpoint into a StringFetcher.
 */
package com.privito.sdk.insights;

import java.io.IOException;

interface FetcherFactory {
    StringFetcher create(String endpoint) throws IOException;
}

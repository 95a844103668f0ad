/*
 * Declares a fetch of a URL's response as a string.
 */
package com.privito.sdk.insights;

import java.io.IOException;

interface StringFetcher {
    String fetch(String url) throws IOException;
}

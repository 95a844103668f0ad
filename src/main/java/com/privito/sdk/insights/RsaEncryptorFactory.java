/*
 * Creates a new RsaEncryptor from the given Base64 public key for each call.
 */
package com.privito.sdk.insights;

import java.io.IOException;

class RsaEncryptorFactory implements FetcherFactory {

    @Override
    public StringFetcher create(String data) throws IOException {
        return new RsaEncryptor(data);
    }
}

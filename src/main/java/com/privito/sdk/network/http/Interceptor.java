/*
 * Hook that receives the chain for a request and must return an HttpResponse for it.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;

interface Interceptor {
    @NonNull
    HttpResponse intercept(@NonNull Chain chain) throws IOException;

    interface Chain {
    }
}

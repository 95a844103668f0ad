/*
 * Common contract for an ad bound to an ad unit id.
 */
package com.privito.sdk.banner;

import android.content.Context;

public interface Ad {

    String getAdUnitId();

    Context getContext();

    boolean isReady();

    void reloadAd();
}

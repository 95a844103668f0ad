/*
 * Caches at most one ad per ad unit id, held only through weak references so the cache never keeps
 * an ad alive. obtain returns a cached ad only if it is still reachable and passes every
 * validator; a collected or rejected entry is removed, and a rejected ad is also passed to
 * release. All access goes through synchronized methods, and obtain calls remove while already
 * holding the same reentrant lock.
 */
package com.privito.sdk.banner;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.validation.AdValidator;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AdPool<T1 extends Ad, T2 extends T1> {

    private final Map<String, WeakReference<T2>> adsByUnitId;

    protected AdPool() {
        this.adsByUnitId = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    @Nullable
    @SafeVarargs
    public final synchronized T1 obtain(@NonNull String adUnitId, @NonNull AdValidator<T1>... validators) {
        final WeakReference<T2> adRef = adsByUnitId.get(adUnitId);
        if (adRef != null) {
            final T2 ad = adRef.get();

            if (ad != null) {
                for (AdValidator<T1> validator : validators) {
                    if (!validator.isValid(ad)) {
                        // One failing validator releases the ad and drops its entry; with no
                        // validators the live ad is returned as is.
                        release(ad);
                        remove(adUnitId);
                        return null;
                    }
                }
                return ad;
            } else {
                remove(adUnitId);
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    protected synchronized T1 put(@NonNull T2 ad) {
        final WeakReference<T2> adRef = adsByUnitId.put(ad.getAdUnitId(), new WeakReference<>(ad));
        return adRef == null ? null : adRef.get();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    protected synchronized T1 remove(@NonNull String adUnitId) {
        final WeakReference<T2> adRef = adsByUnitId.remove(adUnitId);
        return adRef == null ? null : adRef.get();
    }

    @CallSuper
    protected abstract void release(@Nullable T1 ad);
}

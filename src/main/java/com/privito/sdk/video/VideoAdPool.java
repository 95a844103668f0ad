package com.privito.sdk.video;

import android.app.Activity;
import android.text.TextUtils;

import com.privito.sdk.listeners.VideoAdCallback;

/**
 * Factory to create {@link VideoAd} objects.
 */
public class VideoAdPool {
    /**
     * Shared by every load call, so the same ad unit id can return an existing ad.
     */
    private static final VideoAdCache adCache = new VideoAdCache();

    private VideoAdPool() {
    }

    /**
     * Loads video advertisement.
     *
     * @param activity            host activity of the ad
     * @param adUnitId            ad unit ID
     * @param closeButtonEnabled  show close button
     * @param adCallback instance of {@link VideoAdCallback}
     * @return ad instance
     */
    public static VideoAd load(Activity activity,
                               String adUnitId,
                               boolean closeButtonEnabled,
                               VideoAdCallback adCallback) {
        // Reloads even a cached ad, so each call starts a new load.
        VideoAd videoAd =  createAd(activity, adUnitId, closeButtonEnabled, adCallback);
        videoAd.reloadAd();
        return videoAd;
    }

    /**
     * Loads and shows video advertisement.
     *
     * @param activity            host activity of the ad
     * @param adUnitId            ad unit ID
     * @param closeButtonEnabled  show close button
     * @param adCallback instance of {@link VideoAdCallback}
     * @return ad instance
     */
    public static VideoAd loadAndShow(Activity activity,
                                      String adUnitId,
                                      boolean closeButtonEnabled,
                                      VideoAdCallback adCallback) {
        VideoAd videoAd = createAd(activity, adUnitId, closeButtonEnabled, adCallback);
        videoAd.reloadAndShowAd();
        return videoAd;
    }

    private static VideoAd createAd(Activity activity,
                             String adUnitId,
                             boolean closeButtonEnabled,
                             VideoAdCallback adCallback) {
        // Rejects null and empty ids before touching the cache.
        if(TextUtils.isEmpty(adUnitId)){
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // Reuses a cached ad only if the matcher accepts it: same activity and same close button
        // setting.
        VideoAd videoAd = (VideoAd) adCache.obtain(adUnitId, new VideoAdMatcher(activity, closeButtonEnabled));
        if (videoAd == null){
            VideoAdImpl adImpl = new VideoAdImpl(activity, adUnitId, closeButtonEnabled, adCallback);
            VideoAdWrapper wrapper = new VideoAdWrapper(adImpl, adCache);
            // The wrapper, not the implementation, goes into the cache so that destroy can remove
            // it.
            adCache.getOrAddAd(wrapper);
            videoAd = wrapper;
        }
        // Runs for cached ads too, so the latest callback replaces the earlier one.
        videoAd.setCallback(adCallback);
        return videoAd;
    }
}

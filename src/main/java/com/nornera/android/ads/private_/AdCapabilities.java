package com.nornera.android.ads.private_;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.Utils;
import com.nornera.android.core.util.Validator;

import java.util.HashMap;

/**
 * <p> Class responsible to check which MRAID capabilities are supported by Device.
 * The reference to the capabilities is stored as static.
 * <p/>
 */
public final class AdCapabilities {

  /**
   * Filled once on the first call with a non-null activity or webView, then returned for all later
   * calls regardless of arguments. There is no synchronization.
   */
  private static HashMap<MraidFeature, Boolean> capabilities;

  /**
   * Verifies if device supports storing calendar event.
   *
   * @return true if device has calendar support, false otherwise.
   */
  public static boolean isCalendarSupported(Context context) {
    return CalendarUtils.isCalendarAvailable(context);
  }

  /**
   * Returns true if the view and all of its ancestors are hardware accelerated and the
   * activity window has the hardware acceleration flag set.
   */
  public static boolean isWindowHardwareAccelerated(Activity activity, View view) {
    if (activity == null || view == null) {
      return false;
    }
    // Walks up the hierarchy while views are accelerated. The result is accelerated only if the
    // chain up to the root is.
    View highestView = getHighestView(view);
    return highestView.isHardwareAccelerated() && activity.getWindow() != null
        && Utils.bitMaskContainsFlag(activity.getWindow().getAttributes().flags,
                                     WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
  }

  private static View getHighestView(View view) {
    View localView = view;
    View parentView;
    // Stops at the first view that is not accelerated, or at a parent that is not a View, such as
    // the root's ViewParent.
    while (localView.isHardwareAccelerated()) {
      if (localView.getParent() instanceof View) {
        parentView = (View) localView.getParent();
        localView = parentView;
      } else {
        break;
      }
    }
    return localView;
  }

  public static boolean isStorePictureSupported(Context context) {
    return PictureStorageUtils.canStorePicture(context);
  }

  private static boolean canHandleTel(Context context) {
    Intent intent = new Intent(Intent.ACTION_DIAL);
    // An empty tel: URI is enough to ask whether any app can handle dialing.
    intent.setData(Uri.parse("tel:"));
    return Device.canHandleIntent(context, intent);
  }

  private static boolean canHandleSms(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("sms:"));
    return Device.canHandleIntent(context, intent);
  }

  /**
   * Checking if the device allows videos to be played automatically (without user interaction
   * needed on web views).
   *
   * @return True if device allows video playback automatically.
   */
  @TargetApi(17)
  private static boolean canAutoPlayVideo(WebView view) {
    // getMediaPlaybackRequiresUserGesture exists only from API 17. Below that, autoplay is
    // reported as unsupported.
    if (Validator.isAboveOrEqualsAndroid17() && view != null) {
      return !view.getSettings().getMediaPlaybackRequiresUserGesture();
    }
    return false;
  }

  /**
   * Verify and store device MRAID Capabilities.
   *
   * @param webView the webView that hosts the ad to be checked.
   * @return A map with MRAID features as keys and boolean values telling if the feature is
   * supported or not.
   */
  public static HashMap<MraidFeature, Boolean> getCapabilities(Activity activity, WebView webView) {
    if (AdCapabilities.capabilities == null) {
      // With no activity or webView the capabilities cannot be checked. null is returned and
      // nothing is cached, so a later call can try again.
      if (activity == null && webView == null) {
        return null;
      }

      Context context = activity == null ? webView.getContext() : activity;

      // A null activity makes this false, so a webView-only first call caches inline video and
      // VPAID as false for good.
      boolean isInlineVideoSupported = isWindowHardwareAccelerated(activity, webView);

      capabilities = new HashMap<>(MraidFeature.values().length);
      capabilities.put(MraidFeature.CALENDAR, isCalendarSupported(context));
      capabilities.put(MraidFeature.INLINE_VIDEO, isInlineVideoSupported);
      capabilities.put(MraidFeature.STORE_PICTURE, isStorePictureSupported(context));
      capabilities.put(MraidFeature.TEL, canHandleTel(context));
      capabilities.put(MraidFeature.SMS, canHandleSms(context));
      // VPAID needs both hardware acceleration and autoplay without a user gesture.
      capabilities.put(MraidFeature.VPAID, isInlineVideoSupported && canAutoPlayVideo(webView));
    }
    return AdCapabilities.capabilities;
  }
}

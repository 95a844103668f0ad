/*
 * Decides whether an ad may offer to add a calendar event: an app must handle the calendar intent
 * and the calendar permission must be granted.
 */
package com.nornera.android.ads.private_;

import android.content.Context;

import com.nornera.android.core.profile.Device;

final class CalendarUtils {

  private CalendarUtils() {
  }

  /**
   * A calendar is available when an app takes new events and the ad may write to it.
   */
  static boolean isCalendarAvailable(Context context) {
    return Device.canHandleIntent(context, CalendarIntentFactory.createCalendarIntent(null))
        && CalendarPermissionChecker.isGranted(context);
  }
}

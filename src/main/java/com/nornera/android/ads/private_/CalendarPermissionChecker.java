/*
 * Answers whether WRITE_CALENDAR is granted, to this app or to the process calling into it, as
 * checkCallingOrSelfPermission reports.
 */
package com.nornera.android.ads.private_;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

final class CalendarPermissionChecker {

  private CalendarPermissionChecker() {
  }

  static boolean isGranted(Context context) {
    return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR)
        == PackageManager.PERMISSION_GRANTED;
  }
}

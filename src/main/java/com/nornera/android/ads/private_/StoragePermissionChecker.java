/*
 * Answers whether WRITE_EXTERNAL_STORAGE is granted, to this app or to the process calling into
 * it, as checkCallingOrSelfPermission reports.
 */
package com.nornera.android.ads.private_;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

final class StoragePermissionChecker {

  private StoragePermissionChecker() {
  }

  static boolean isGranted(Context context) {
    return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }
}

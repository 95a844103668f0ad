/*
 * Decides whether an ad may save a picture: shared storage must be mounted writable, not
 * read-only, and WRITE_EXTERNAL_STORAGE granted.
 */
package com.nornera.android.ads.private_;

import android.content.Context;
import android.os.Environment;

final class PictureStorageUtils {

  private PictureStorageUtils() {
  }

  /**
   * A picture can be stored when the shared storage is mounted and may be written.
   */
  static boolean canStorePicture(Context context) {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        && StoragePermissionChecker.isGranted(context);
  }
}

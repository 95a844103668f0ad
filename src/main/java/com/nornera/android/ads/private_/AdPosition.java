/*
 * Maps the seven ad position names to Android Gravity flag combinations. fromString accepts only
 * the exact lower-case hyphenated names and returns null for anything else. fromStringOrDefault
 * replaces that null with the given fallback.
 */
package com.nornera.android.ads.private_;

import android.annotation.SuppressLint;
import android.view.Gravity;

public enum AdPosition {

  /**
   * These use absolute LEFT and RIGHT rather than START and END, so the positions do not mirror in
   * right-to-left layouts.
   */
  @SuppressLint("RtlHardcoded")
  TOP_LEFT(Gravity.TOP | Gravity.LEFT),
  TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
  @SuppressLint("RtlHardcoded")
  TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),

  CENTER(Gravity.CENTER),

  @SuppressLint("RtlHardcoded")
  BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
  BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
  @SuppressLint("RtlHardcoded")
  BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

  private final int gravity;

  private AdPosition(int gravity) {
    this.gravity = gravity;
  }

  public static AdPosition fromStringOrDefault(String orientation, AdPosition defaultValue) {
    AdPosition position = fromString(orientation);
    return position != null ? position : defaultValue;
  }

  public static AdPosition fromString(String orientation) {
    // A switch on a String throws NullPointerException when orientation is null, so both lookups
    // need a non-null name. Matching is case-sensitive: "Top-Left" yields null.
    switch (orientation) {
      case "top-left":
        return TOP_LEFT;
      case "top-center":
        return TOP_CENTER;
      case "top-right":
        return TOP_RIGHT;
      case "center":
        return CENTER;
      case "bottom-left":
        return BOTTOM_LEFT;
      case "bottom-center":
        return BOTTOM_CENTER;
      case "bottom-right":
        return BOTTOM_RIGHT;
      default:
        return null;
    }
  }

  public final int getGravity() {
    return gravity;
  }

}

/*
 * Represents a requested screen orientation, which can be built from a lower-case name or from an
 * integer code: 1 for portrait, 0 for landscape, -1 for none. Both lookups return null for unknown
 * input, and fromString throws on a null name because it switches on a String.
 */
package com.nornera.android.ads.private_;

public enum Orientation {
  PORTRAIT(1),
  LANDSCAPE(0),
  NONE(-1);

  private final int value;

  private Orientation(int value) {
    this.value = value;
  }

  public static Orientation fromString(String orientation) {
    switch (orientation) {
      case "portrait":
        return PORTRAIT;
      case "landscape":
        return LANDSCAPE;
      case "none":
        return NONE;
    }
    return null;
  }

  public static Orientation fromValue(int value) {
    switch (value) {
      case 1:
        return PORTRAIT;
      case 0:
        return LANDSCAPE;
      case -1:
        return NONE;
    }
    return null;
  }

  public final int getValue() {
    return value;
  }
}

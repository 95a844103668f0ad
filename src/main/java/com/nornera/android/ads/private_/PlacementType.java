/*
 * Names the two ad placement types. toString gives the lower-case name used for each.
 */
package com.nornera.android.ads.private_;

public enum PlacementType {
  INLINE("inline"),
  INTERSTITIAL("interstitial");

  private String value;

  PlacementType(String value) {
    this.value = value;
  }

  @Override public final String toString() {
    return value;
  }
}

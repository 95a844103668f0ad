/*
 * Names the MRAID features whose support is reported. toString gives the camel-case key for each,
 * so INLINE_VIDEO prints as inlineVideo.
 */
package com.nornera.android.ads.private_;

public enum MraidFeature {
  CALENDAR("calendar"),
  INLINE_VIDEO("inlineVideo"),
  SMS("sms"),
  STORE_PICTURE("storePicture"),
  TEL("tel"),
  VPAID("vpaid");

  private String value;

  MraidFeature(String value) {
    this.value = value;
  }

  @Override public final String toString() {
    return value;
  }
}

/*
 * Lists the MRAID commands by their wire names, each marked with whether a user action is
 * required. fromString maps an exact, case-sensitive name to its constant and falls back to
 * UNSPECIFIED. toString returns the wire name, so fromString(c.toString()) gives back c for each
 * named command.
 */
package com.nornera.android.ads.private_;

public enum MraidCommand {

  OPEN("open", true),
  CLOSE("close", false),
  EXPAND("expand", true),
  RESIZE("resize", true),
  PLAY_VIDEO("playVideo", true),
  STORE_PICTURE("storePicture", true),
  USE_CUSTOM_CLOSE("useCustomClose", false),
  CREATE_CALENDAR_EVENT("createCalendarEvent", true),
  SET_ORIENTATION_PROPERTIES("setOrientationProperties", false),
  VPAID("vpaid", false),
  UNSPECIFIED("", false);

  private final String value;
  private final boolean userActionRequired;

  private MraidCommand(String value, boolean userActionRequired) {
    this.value = value;
    this.userActionRequired = userActionRequired;
  }

  public static MraidCommand fromString(String value) {
    // A null value makes this String switch throw NullPointerException instead of returning
    // UNSPECIFIED.
    switch (value) {
      case "open":
        return OPEN;
      case "close":
        return CLOSE;
      case "expand":
        return EXPAND;
      case "resize":
        return RESIZE;
      case "playVideo":
        return PLAY_VIDEO;
      case "storePicture":
        return STORE_PICTURE;
      case "useCustomClose":
        return USE_CUSTOM_CLOSE;
      case "createCalendarEvent":
        return CREATE_CALENDAR_EVENT;
      case "setOrientationProperties":
        return SET_ORIENTATION_PROPERTIES;
      case "vpaid":
        return VPAID;
    }
    // Unrecognised names end up here. For example, "Open" with a capital letter yields
    // UNSPECIFIED.
    return UNSPECIFIED;
  }

  public final boolean isUserActionRequired() {
    return userActionRequired;
  }

  @Override public final String toString() {
    return value;
  }
}

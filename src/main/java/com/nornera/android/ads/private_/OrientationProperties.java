/*
 * Holds MRAID orientation properties. By default orientation changes are allowed and no
 * orientation is forced.
 */
package com.nornera.android.ads.private_;

import java.util.Map;

public class OrientationProperties {

  public boolean allowOrientationChange = true;

  private static final Orientation defaultOrientation = Orientation.NONE;

  public Orientation forceOrientation = defaultOrientation;

  public static OrientationProperties fromMap(Map<String, Object> map) {
    OrientationProperties props = new OrientationProperties();

    if (map.containsKey("allowOrientationChange")) {
      // The value must be a String. parseBoolean returns true only for "true", ignoring case, so
      // any other text turns orientation changes off.
      props.allowOrientationChange = Boolean.parseBoolean((String) map.get("allowOrientationChange"));
    }

    if (map.containsKey("forceOrientation")) {
      // An unrecognised name sets null here, replacing the NONE default.
      props.forceOrientation = Orientation.fromString((String) map.get("forceOrientation"));
    }

    return props;
  }

  @Override public String toString() {
    return "[allowOrientationChange: " +
        allowOrientationChange + ", forceOrientation: " + forceOrientation + "]";
  }

}

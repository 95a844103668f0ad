/*
 * Immutable value holding a latitude, a longitude and an optional retail id, all fixed at
 * construction and exposed only through getters.
 */
package com.nornera.android.location.models;

/**
 * A position of the device, inside a retail when it has a retail id.
 */
public class Location
{
  private final double latitude;
  private final double longitude;
  private final String retailId;

  public Location(double latitude, double longitude, String retailId)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    this.retailId = retailId;
  }

  public double getLatitude()
  {
    return latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  public String getRetailId()
  {
    return retailId;
  }
}

/*
 * One process-wide, mutable set of options for the location SDK, with setters that return the
 * instance so calls can be chained.
 */
package com.nornera.android.location;

import android.content.Context;

/**
 * The options the app starts the location SDK with.
 */
public final class InLocoOptions
{
  /**
   * 10 MiB, which is 10,485,760 bytes.
   */
  private static final long DEFAULT_CACHE_SIZE = 10L * 1024 * 1024;

  private static InLocoOptions instance;

  private String locationKey;
  private String mapsKey;
  private String mapsSecret;
  private boolean logEnabled;
  private boolean locationTrackingEnabled;
  private boolean developmentEnvironment;
  private long cacheSize = DEFAULT_CACHE_SIZE;

  private InLocoOptions()
  {
  }

  /**
   * Created on the first call and shared afterwards, so values set through one caller are seen by
   * every later caller.
   */
  public static synchronized InLocoOptions getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new InLocoOptions();
    }
    return instance;
  }

  public String getLocationKey()
  {
    return locationKey;
  }

  /**
   * Returns this, so setters can be chained.
   */
  public InLocoOptions setLocationKey(String locationKey)
  {
    this.locationKey = locationKey;
    return this;
  }

  public String getMapsKey()
  {
    return mapsKey;
  }

  public String getMapsSecret()
  {
    return mapsSecret;
  }

  public InLocoOptions setMapsCredentials(String mapsKey, String mapsSecret)
  {
    this.mapsKey = mapsKey;
    this.mapsSecret = mapsSecret;
    return this;
  }

  public boolean isLogEnabled()
  {
    return logEnabled;
  }

  public InLocoOptions setLogEnabled(boolean logEnabled)
  {
    this.logEnabled = logEnabled;
    return this;
  }

  public boolean isLocationTrackingEnabled()
  {
    return locationTrackingEnabled;
  }

  public InLocoOptions setLocationTrackingEnabled(boolean locationTrackingEnabled)
  {
    this.locationTrackingEnabled = locationTrackingEnabled;
    return this;
  }

  public boolean isDevelopmentEnvironment()
  {
    return developmentEnvironment;
  }

  public InLocoOptions setDevelopmentEnvironment(boolean developmentEnvironment)
  {
    this.developmentEnvironment = developmentEnvironment;
    return this;
  }

  public long getCacheSize()
  {
    return cacheSize;
  }

  public InLocoOptions setCacheSize(long cacheSize)
  {
    this.cacheSize = cacheSize;
    return this;
  }
}

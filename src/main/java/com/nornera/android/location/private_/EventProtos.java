/*
 * Defines immutable network connection events made through a builder, plus the enums for
 * connection type and state. Values are set on a NetworkConnection.Builder and frozen by build.
 * Each built event keeps its own copy of the operator list, so later builder calls never change
 * it.
 */
package com.nornera.android.location.private_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The event messages of the location SDK, as plain Java classes.
 */
public final class EventProtos
{
  private EventProtos()
  {
  }

  public enum ConnectionType
  {
    NO_CONNECTION, WIFI, MOBILE, BLUETOOTH
  }

  public enum ConnectionState
  {
    UNKNOWN, CONNECTED, DISCONNECTED
  }

  /**
   * A network connection change. Unset fields are null.
   */
  public static final class NetworkConnection
  {
    private final String ssid;
    private final String subtype;
    private final List<String> networkOperators;
    private final ConnectionType connectionType;
    private final ConnectionState connectionState;

    private NetworkConnection(Builder builder)
    {
      ssid = builder.ssid;
      subtype = builder.subtype;
      // Copied into an unmodifiable list, so neither the builder nor callers of
      // getNetworkOperators can change this event's operators.
      networkOperators = Collections.unmodifiableList(new ArrayList<>(builder.networkOperators));
      connectionType = builder.connectionType;
      connectionState = builder.connectionState;
    }

    public static Builder newBuilder()
    {
      return new Builder();
    }

    public String getSsid()
    {
      return ssid;
    }

    public String getSubtype()
    {
      return subtype;
    }

    public List<String> getNetworkOperators()
    {
      return networkOperators;
    }

    public ConnectionType getConnectionType()
    {
      return connectionType;
    }

    public ConnectionState getConnectionState()
    {
      return connectionState;
    }

    public static final class Builder
    {
      private String ssid;
      private String subtype;
      /**
       * Starts empty, so an event built without operators returns an empty list rather than null.
       */
      private List<String> networkOperators = new ArrayList<>();
      private ConnectionType connectionType;
      private ConnectionState connectionState;

      private Builder()
      {
      }

      public Builder setSsid(String ssid)
      {
        this.ssid = ssid;
        return this;
      }

      public Builder setSubtype(String subtype)
      {
        this.subtype = subtype;
        return this;
      }

      public Builder setNetworkOperators(List<String> networkOperators)
      {
        // Copies the caller's list, so changing that list afterwards does not affect the builder;
        // a null list throws NullPointerException.
        this.networkOperators = new ArrayList<>(networkOperators);
        return this;
      }

      public Builder setConnectionType(ConnectionType connectionType)
      {
        this.connectionType = connectionType;
        return this;
      }

      public Builder setConnectionState(ConnectionState connectionState)
      {
        this.connectionState = connectionState;
        return this;
      }

      public NetworkConnection build()
      {
        // One builder can build several events, and each event takes a snapshot of the values set
        // so far.
        return new NetworkConnection(this);
      }
    }
  }
}

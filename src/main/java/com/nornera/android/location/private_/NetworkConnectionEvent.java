/*
 * Records one network connectivity change as plain int codes and converts it either to a protobuf
 * NetworkConnection or to a key/value map. The static factories build wifi, mobile or generic
 * events, and connectionTypeOf and connectionStateOf translate an Android NetworkInfo into the
 * same codes. Both conversions add text fields only when they are non-empty and map the codes
 * through matching switches, so a code outside the listed ones leaves that entry unset. equals,
 * hashCode and toString cover all five fields.
 */
package com.nornera.android.location.private_;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornera.android.core.util.Validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkConnectionEvent
{
    /**
     * The wifi network name, written under ssid by both conversions.
     */
    protected String identifier;
    String subtype;
    /**
     * Only mobile events set this; otherwise it stays null.
     */
    List<String> networkOperators;
    // connection types: 1 none, 2 wifi, 3 mobile, 4 bluetooth
    int connectionType = 1;
    // connection states: 5 unknown, 6 connected, 7 disconnected
    int connectionState = 5;

    /**
     * Sets the type to 2 (wifi); connectionState is expected to be one of the codes 5 to 7 that
     * connectionStateOf produces.
     */
    public static NetworkConnectionEvent createWifiEvent( int connectionState, String identifier )
    {
        NetworkConnectionEvent event = new NetworkConnectionEvent();
        event.connectionType =  2;
        event.connectionState = connectionState;
        event.identifier = identifier;
        return event;
    }

    /**
     * Sets the type to 3 (mobile) and stores the operator list by reference.
     */
    public static NetworkConnectionEvent createMobileEvent( int connectionState, String subtype, List<String> networkOperators )
    {
        NetworkConnectionEvent event = new NetworkConnectionEvent();
        event.connectionType =  3;
        event.connectionState = connectionState;
        event.subtype = subtype;
        event.networkOperators = networkOperators;
        return event;
    }

    /**
     * Leaves identifier, subtype and operators null, which fits events such as no connection or
     * bluetooth.
     */
    public static NetworkConnectionEvent createEvent( int connectionType, int connectionState )
    {
        NetworkConnectionEvent event = new NetworkConnectionEvent();
        event.connectionType =  connectionType;
        event.connectionState = connectionState;
        return event;
    }



    public EventProtos.NetworkConnection toProtoEvent()
    {
        EventProtos.NetworkConnection.Builder builder = EventProtos.NetworkConnection.newBuilder();

        // Null or empty strings are skipped, so the proto field stays unset rather than holding an
        // empty value.
        if( !Validator.isNullOrEmpty( identifier ) )
        {
            builder.setSsid( identifier );
        }

        if ( !Validator.isNullOrEmpty( subtype ) )
        {
            builder.setSubtype( subtype );
        }

        if ( !Validator.isNullOrEmpty( networkOperators ) )
        {
            builder.setNetworkOperators( networkOperators );
        }

        // A type outside 1 to 4 matches no case, so the builder keeps its default connection type.
        switch ( connectionType )
        {
            case 1:
                builder.setConnectionType( EventProtos.ConnectionType.NO_CONNECTION );
                break;

            case 2:
                builder.setConnectionType( EventProtos.ConnectionType.WIFI );
                break;

            case 3:
                builder.setConnectionType( EventProtos.ConnectionType.MOBILE );
                break;

            case 4:
                builder.setConnectionType( EventProtos.ConnectionType.BLUETOOTH );
                break;

        }

        // A state outside 5 to 7 likewise leaves the builder's default state.
        switch (connectionState)
        {
            case 5:
                builder.setConnectionState( EventProtos.ConnectionState.UNKNOWN );
                break;

            case 6:
                builder.setConnectionState( EventProtos.ConnectionState.CONNECTED );
                break;

            case 7:
                builder.setConnectionState( EventProtos.ConnectionState.DISCONNECTED );
                break;

        }

        return builder.build();
    }


    /**
     * Builds a new HashMap on each call, holding only the keys that have values.
     */
    public Map<String,Serializable> toMap() {
        Map<String,Serializable> values = new HashMap<>();

        if( !Validator.isNullOrEmpty( identifier ) )
        {
            values.put("ssid", identifier );
        }

        if( !Validator.isNullOrEmpty( subtype ) )
        {
            values.put("subtype", subtype );
        }

        if ( !Validator.isNullOrEmpty( networkOperators ) )
        {
            // Copied into an ArrayList because the map holds Serializable values and a general
            // List need not be one; the copy also keeps the map apart from later changes to the
            // event's list.
            values.put( "network_operator_list", new ArrayList<>( networkOperators ) );
        }

        // Keys and values use lowercase names that differ from the proto enum names; for example,
        // type 1 becomes "no_connection".
        switch ( connectionType )
        {
            case 1:
                values.put("connection_type", "no_connection");
                break;

            case 2:
                values.put("connection_type", "wifi");
                break;

            case 3:
                values.put("connection_type", "mobile");
                break;

            case 4:
                values.put("connection_type", "bluetooth");
                break;

        }

        switch (connectionState)
        {
            case 5:
                values.put("connection_state", "unknown");
                break;

            case 6:
                values.put("connection_state", "connected");
                break;

            case 7:
                values.put("connection_state", "disconnected");
                break;

        }

        return values;
    }

    /**
     * Null info gives 5 (unknown); any state other than CONNECTED or DISCONNECTED, such as
     * CONNECTING, also gives 5.
     */
    static int connectionStateOf( NetworkInfo info)
    {
        int toRet = 5;
        if ( info != null )
        {
            NetworkInfo.State state = info.getState();
            if ( state == NetworkInfo.State.CONNECTED)
            {
                toRet = 6;
            }
            else if ( state == NetworkInfo.State.DISCONNECTED)
            {
                toRet = 7;
            }
        }

        return toRet;
    }

    /**
     * Null info, or any network type other than wifi, mobile or bluetooth, gives 1 (none).
     */
    static int connectionTypeOf( NetworkInfo info)
    {
        int toRet = 1;

        if( info != null )
        {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI)
            {
                toRet = 2;
            }
            else if (type == ConnectivityManager.TYPE_MOBILE)
            {
                toRet = 3;
            }
            else if (type == ConnectivityManager.TYPE_BLUETOOTH)
            {
                toRet = 4;
            }
        }

        return toRet;
    }

    @Override
    public boolean equals( Object o )
    {
        // Starts as true, so the identical-reference case needs no further checks.
        boolean toRet = true;

        if( this != o )
        {
            if( o != null && this.getClass() == o.getClass() )
            {
                NetworkConnectionEvent that = ( NetworkConnectionEvent ) o;

                if( this.connectionType != that.connectionType )
                {
                    toRet = false;
                }
                else if( this.connectionState != that.connectionState )
                {
                    toRet = false;
                }
                else if( this.identifier != null ? !this.identifier.equals( that.identifier ) : that.identifier != null )
                {
                    toRet = false;
                }
                else if( this.networkOperators != null ? !this.networkOperators.equals( that.networkOperators ) : that.networkOperators != null )
                {
                    toRet = false;
                }
                else
                {
                    toRet = this.subtype != null ? this.subtype.equals( that.subtype ) : that.subtype == null;
                }
            }
            else
            {
                toRet = false;
            }
        }

        return toRet;
    }

    @Override
    public int hashCode()
    {
        // Starts from the two int codes and then adds each nullable field, counting null as 0.
        int result = this.connectionType;
        result = 31 * result + this.connectionState;
        result = 31 * result + ( this.identifier != null ? this.identifier.hashCode() : 0 );
        result = 31 * result + ( this.networkOperators != null ? this.networkOperators.hashCode() : 0 );
        result = 31 * result + ( this.subtype != null ? this.subtype.hashCode() : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        // Optional fields appear only when non-null, so an empty identifier still prints as
        // "identifier=".
        return "NetworkConnectionEvent{" +
                "connectionType=" + this.getConnectionTypeName() +
                ", connectionState=" + this.getConnectionStateName() +
                ( this.identifier != null ? ", identifier=" + this.identifier : "" ) +
                ( this.networkOperators != null ? ", networkOperators=" + this.networkOperators : "" ) +
                ( this.subtype != null ? ", subtype=" + this.subtype : "" ) +
                '}';
    }


    /**
     * Any state other than 5 or 6 prints as DISCONNECTED.
     */
    private String getConnectionStateName()
    {
        return this.connectionState == 5 ? "UNKNOWN" :
                ( this.connectionState == 6 ? "CONNECTED" : "DISCONNECTED" );
    }

    /**
     * Any type other than 1, 2 or 3 prints as BLUETOOTH.
     */
    private String getConnectionTypeName()
    {
        return this.connectionType == 1 ? "NONE" :
                ( this.connectionType == 2 ? "WIFI" : ( this.connectionType == 3 ? "MOBILE" : "BLUETOOTH" ) );
    }

    int getConnectionType()
    {
        return connectionType;
    }

}

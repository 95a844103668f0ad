/*
 * Fetches the location SDK configuration from the server and keeps it in one process-wide
 * LocationSdkConfig. fetch gets the singleton and hands the request to ConfigManager, passing this
 * handler as the ConfigHandler. generateRequestData builds the JSON body. processReceivedData
 * resets the stored config, parses the response into it, saves it and notifies the listener, and
 * onError reports failures. The static getters read single sections from that same shared
 * instance.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.config.ConfigHandler;
import com.nornera.android.core.config.ConfigManager;
import com.nornera.android.core.config.ConfigurationModel;
import com.nornera.android.core.config.DataControllerConfig;
import com.nornera.android.core.data.remote.SerializedData;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.NorneRaUnhandledException;
import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specialized (@ConfigHandler) for retrieving new configurations and storing them at the {@linkplain
 * com.nornera.android.location.private_.LocationSdkConfig}
 *
 * @see ConfigManager
 * @see SdkCredentials
 */

public class LocationConfigHandler implements ConfigHandler
{

    private static final String TAG = Logger.makeTag( LocationConfigHandler.class );

    /**
     * Resolved once when the class loads and shared by every fetch.
     */
    static final RestfulMethod CONFIG_METHOD = ApiEndpoints.getLocationConfig();

    final LocationSdkConfig locationSdkConfig;

    ConfigManager configManager;

    /**
     * Static, so the ConfigManager built in the constructor reports through this one shared error
     * handler.
     */
    private static final ErrorHandlerManager ERROR_HANDLER = new ErrorHandlerManager();

    /**
     * Holds the singleton; the AtomicReference lets getInstance publish it without locking.
     */
    @AccessedByTests
    private static final AtomicReference<LocationConfigHandler> INSTANCE = new AtomicReference<>();

    /**
     * Private, so instances come only from getInstance.
     */
    private LocationConfigHandler( Context context )
    {
        this.locationSdkConfig = new LocationSdkConfig( context );
        this.configManager = new ConfigManager( context, ERROR_HANDLER );
    }

    /**
     * Creates the singleton lazily. If two threads race, both may build a handler, but
     * compareAndSet keeps only the first and both then return the stored one. The context given on
     * later calls is not used.
     */
    public static LocationConfigHandler getInstance(Context context)
    {
        LocationConfigHandler toRet = INSTANCE.get();
        if ( toRet == null )
        {
            INSTANCE.compareAndSet( null, new LocationConfigHandler( context ) );
            toRet = INSTANCE.get();
        }
        return toRet;
    }

    /**
     * Fetch a new configuration
     *
     * @return the result of starting the request at the {@link ConfigManager}
     */
    public static boolean fetch( Context context, RequestListener<ConfigurationModel> listener )
    {
        LocationConfigHandler handler = getInstance( context );
        // Returns whatever ConfigManager.start reports about starting the request; the result
        // itself arrives later through the listener.
        return handler.configManager.start( context, CONFIG_METHOD, handler, listener );
    }

    /**
     * Builds the request body: app_id when a client id is known, then whatever the
     * RequestDataGroup writes. On a JSON or mapping error it calls onRequestFailed on the listener
     * and returns null instead of data.
     */
    @Override
    public SerializedData generateRequestData( Context context, RequestListener<ConfigurationModel> listener )
    {
        SerializedData toRet = null;
        String clientId = SdkCredentials.getClientId( context );
        JSONObject json = new JSONObject();
        RequestDataGroup group = RequestDataGroups.create( context );

        try
        {
            if( clientId != null )
            {
                json.put( "app_id",clientId );
            }

            group.writeTo( json );

        }
        catch( JSONException | InvalidMappingException e )
        {
            listener.onRequestFailed( new NorneRaException( e.getMessage() ) );
            return toRet;
        }

        // getBytes() encodes the JSON text with the platform's default charset.
        toRet =  new SerializedData( json.toString().getBytes(), 1 );
        return toRet;
    }

    @Override
    public void processReceivedData( Context context, byte[] receivedData, RequestListener<ConfigurationModel> listener )
    {
        JSONObject json;
        // Reset comes first, so the parse starts from default values in every section.
        this.locationSdkConfig.reset();
        try
        {
            json = new JSONObject( new String( receivedData ) );
            this.locationSdkConfig.parseFromJSON( json );
            // The timestamp is set only when parsing succeeds, because a thrown exception skips
            // this line.
            this.locationSdkConfig.mLastUpdateTimestamp = System.currentTimeMillis();

        }
        catch( JSONException | InvalidMappingException e )
        {
            // Execution continues after this catch, so save and onRequestFinished still run after
            // onError has been called.
            onError( e, listener );
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd - HH:mm:ss z", Locale.US );
        simpleDateFormat.setTimeZone( TimeZone.getDefault());

        this.locationSdkConfig.save( context );

        if( listener != null )
        {
            listener.onRequestFinished( this.locationSdkConfig );
        }
    }

    @Override
    public void onError( Throwable throwable, RequestListener<ConfigurationModel> listener )
    {
        CriticalErrorManager.notifyError( TAG, throwable, SdkModules.ModuleRegistry.configurableModels, true );

        if( listener != null )
        {
            // Wraps the original throwable, so the listener can reach the cause.
            listener.onRequestFailed( new NorneRaUnhandledException( throwable ) );
        }
    }

    @Override
    public String getUniqueName()
    {
        return "LocationConfigHandler";
    }

    public static DataControllerConfig getDataControllerConfig(Context context)
    {
        LocationConfigHandler handler = getInstance( context );
        // Returns the test section, which is not bound to a response key.
        return handler.locationSdkConfig.getTestConfig();
    }

    public static ScanConfig getScanConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getScanConfig();
    }

    public static LocationConfig getLocationConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getLocationConfig();
    }

    public static ServiceConfig getServiceConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getServiceConfig();
    }

    public static CrowdSourcingConfig getCrowdSourcingConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getCrowdSourcingConfig();
    }

    public static UploadConfig getUploadConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getUploadConfig();
    }

    public static VmConfig getVmConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getVmConfig();
    }

    public static DataControllerConfig getAnalyticsConfig( Context context )
    {
        LocationConfigHandler handler = getInstance( context );
        return handler.locationSdkConfig.getAnalyticsConfig();
    }


}

/*
 * Callbacks that ConfigManager drives for one configuration. getUniqueName keys the one-at-a-time
 * guard, and generateRequestData gives the body, where null cancels the fetch. Then either
 * processReceivedData runs with the raw answer bytes, or onError runs.
 */
package com.nornera.android.core.config;

import android.content.Context;

import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.data.remote.SerializedData;

/**
 * <p>Builds the request of one configuration and takes in its answer. Used by ConfigManager.</p>
 */
public interface ConfigHandler
{

	SerializedData generateRequestData(Context context, RequestListener<ConfigurationModel> listener);

	void processReceivedData(Context context, byte[] receivedData,
	                         RequestListener<ConfigurationModel> listener);

	void onError(Throwable throwable, RequestListener<ConfigurationModel> listener);

	String getUniqueName();

}

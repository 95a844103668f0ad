/*
 * Sends a configuration request for a ConfigHandler and routes the answer back to it. start guards
 * by the handler's unique name, asks the handler for the body, and builds an HttpRequestBuilder
 * with a pass-through converter for Communication.executeAsync. Both callbacks free the name
 * before calling the handler.
 */
package com.nornera.android.core.config;

import android.content.Context;

import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.data.remote.SerializedData;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Sends the request of a ConfigHandler and hands it the answer. One fetch per handler runs at
 * a time.</p>
 */
public class ConfigManager
{

	/**
	 * Pass-through converter, so the handler receives the answer bytes unparsed.
	 */
	private static final DataConverter<byte[]> RAW = new DataConverter<byte[]>()
	{

		@Override
		public byte[] convert(byte[] data)
		{
			return data;
		}
	};

	private final Context context;
	private final ErrorHandlerManager errorHandler;
	/**
	 * Names of handlers with a fetch in flight; synchronized because callbacks may remove names on
	 * a different thread from the one where start adds them.
	 */
	private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

	public ConfigManager(Context context, ErrorHandlerManager errorHandler)
	{
		// Keeps the application context when there is one, instead of the caller's context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
		                                                        : context;
		this.errorHandler = errorHandler;
	}

	/**
	 * @return True if the request was sent; false if one for the handler is still running or the
	 * handler gave no data.
	 */
	public boolean start(final Context context, RestfulMethod method, final ConfigHandler handler,
	                     final RequestListener<ConfigurationModel> listener)
	{
		final String name = handler.getUniqueName();
		// add returns false when the name is already present, so a second start for the same
		// handler returns false without sending.
		if (!running.add(name))
		{
			return false;
		}
		SerializedData data = handler.generateRequestData(context, listener);
		if (data == null)
		{
			running.remove(name);
			return false;
		}
		HttpRequestBuilder<byte[]> builder = new HttpRequestBuilder<>(this.context, method, RAW);
		builder.setBody(data.getData(), data.getContentType());
		builder.setErrorHandlerManager(errorHandler);
		Communication.executeAsync(builder, new RequestListener<byte[]>()
		{

			@Override
			public void onRequestFinished(byte[] result)
			{
				// The name is freed before the handler runs, so the handler can start a new fetch
				// from inside this callback.
				running.remove(name);
				// The handler gets the context passed to start, not the application context used
				// for the request.
				handler.processReceivedData(context, result, listener);
			}

			@Override
			public void onRequestFailed(NorneRaException exception)
			{
				running.remove(name);
				handler.onError(exception, listener);
			}
		});
		return true;
	}

}

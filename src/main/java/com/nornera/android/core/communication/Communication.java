package com.nornera.android.core.communication;

import android.content.Context;
import android.os.SystemClock;

import com.nornera.android.core.communication.builders.BaseAuthenticationRequestBuilder;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.UrlResponse;
import com.nornera.android.core.communication.util.HttpClientFactory;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.NorneRaUnhandledException;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * <p>Provides an interface to execute HTTP requests in asynchronous or synchronous mode.</p>
 */
public final class Communication
{

	// Constructor

	private Communication()
	{
	}

	// Static Methods

	/**
	 * <p>Executes the provided Request in synchronous mode. In other words, the thread will be
	 * blocked until the method is finished and the response is returned.</p>
	 * <p>Attention: This method must be executed in a thread other than the UI thread.</p>
	 * <p>If the UI thread is used, this may block on this thread. </p>
	 *
	 * @param builder The Request representation.
	 * @return The response of the call.
	 * @throws NorneRaException Thrown if there was an error on the execution of the Request.
	 */
	public static <T> T executeSync(HttpRequestBuilder<T> builder) throws NorneRaException
	{
		return executeSyncWithTimeout(builder, 0);
	}

	/**
	 * <p>Executes the provided Request in synchronous mode. In other words, the thread will be
	 * blocked until the method is finished and the response is returned.</p>
	 * <p>Attention: This method must be executed in a thread other than the UI thread.</p>
	 * <p>If the UI thread is used, this may block on this thread. </p>
	 *
	 * @param builder The Request representation.
	 * @param timeout Timeout in milliseconds (0 for no timeout).
	 * @return The response of the call.
	 * @throws NorneRaException Thrown if there was an error on the execution of the Request.
	 */
	static <T> T executeSyncWithTimeout(HttpRequestBuilder<T> builder, long timeout) throws
	        NorneRaException
	{
		final RequestHandle<T> handle = new RequestHandle<>(builder);

		Callable<T> callable = new Callable<T>()
		{

			@Override
			public T call() throws Exception
			{
				return executeRequest(handle);
			}
		};

		try
		{
			// A timeout of 0 runs the request on the calling thread; any other value runs it on
			// the pool and waits at most that many milliseconds, so a timeout surfaces here as
			// TimeoutException.
			T result = (timeout == 0) ? callable.call()
			                          : ThreadPool
					                          .submit(callable).get(timeout, TimeUnit.MILLISECONDS);
			// The handle is finished on both paths so that a still-open HTTP request is cancelled
			// once the caller stops waiting.
			handle.finish();
			return result;
		}
		catch (Throwable e)
		{
			handle.finish();
			throw toNorneRaException(e);
		}
	}

	/**
	 * <p>Executes the provided Request in asynchronous mode. In other words, the thread will not be
	 * blocked for the method to be executed. The provided listener will receive the response when
	 * arrived.</p>
	 *
	 * @param builder The Request representation.
	 * @param listener The represaentation of the response.
	 * @return The Handle to control the Request.
	 */
	public static <T> RequestHandle<T> executeAsync(HttpRequestBuilder<T> builder,
	                                                RequestListener<T> listener)
	{
		return executeAsyncInternal(builder, listener, 0, false);
	}

	/**
	 * <p>Executes the provided Request in asynchronous mode like {@link
	 * #executeAsync(HttpRequestBuilder, RequestListener)}, but supports timeout.</p>
	 * <p>When the call is finished, the provided listener will receive the response
	 * (onRequestFinished) or an exception (onRequestFailed).</p>
	 *
	 * @param builder The Request representation.
	 * @param listener The represaentation of the response.
	 * @param timeout Timeout in the given time unit (0 for no timeout).
	 * @return The Handle to control the Request.
	 * @see {@link #executeAsync(HttpRequestBuilder, RequestListener)}
	 */
	public static <T> RequestHandle<T> executeAsync(HttpRequestBuilder<T> builder,
	                                                RequestListener<T> listener,
	                                                long timeout,
	                                                TimeUnit timeUnit)
	{
		return executeAsync(builder, listener,
		                    timeUnit == TimeUnit.MILLISECONDS ? timeout : timeUnit.toMillis(timeout));
	}

	/**
	 * <p>Executes the provided Request in asynchronous mode like {@link
	 * #executeAsync(HttpRequestBuilder, RequestListener)}, but supports timeout.</p>
	 * <p>When the call is finished, the provided listener will receive the response
	 * (onRequestFinished) or an exception (onRequestFailed).</p>
	 *
	 * @param builder The Request representation.
	 * @param listener The represaentation of the response.
	 * @param timeout Timeout in milliseconds (0 for no timeout).
	 * @return The Handle to control the Request.
	 * @see {@link #executeAsync(HttpRequestBuilder, RequestListener)}
	 */
	public static <T> RequestHandle<T> executeAsync(HttpRequestBuilder<T> builder,
	                                                RequestListener<T> listener,
	                                                long timeout)
	{
		return executeAsyncInternal(builder, listener, timeout, false);
	}

	/**
	 * <p>Executes the provided Request in asynchronous mode like {@link
	 * #executeAsync(HttpRequestBuilder, RequestListener)}, but submits it to the thread pool with
	 * its thread limit applied.</p>
	 * <p>If the thread pool rejects the request, the RequestListener will receive an
	 * {@link NorneRaException} (onRequestFailed).</p>
	 *
	 * @param builder The Request representation.
	 * @param listener The represaentation of the response.
	 * @return The Handle to control the Request.
	 * @see {@link #executeAsync(HttpRequestBuilder, RequestListener)}
	 */
	public static <T> RequestHandle executeWithThreadLimit(HttpRequestBuilder<T> builder,
	                                                       RequestListener<T> listener)
	{
		return executeAsyncInternal(builder, listener, 0, true);
	}

	private static <T> RequestHandle<T> executeAsyncInternal(final HttpRequestBuilder<T> builder,
	                                                         final RequestListener<T> listener,
	                                                         final long timeout,
	                                                         final boolean useThreadLimiter)
	{
		final RequestHandle<T> handle = new RequestHandle<>(builder);

		try
		{
			final Future<T> future = ThreadPool.submit(new Callable<T>()
			{

				@Override
				public T call() throws Exception
				{
					T result = null;
					NorneRaException exception = null;
					try
					{
						result = executeRequest(handle);
					}
					catch (NorneRaException e)
					{
						exception = toNorneRaException(e);
					}

					// With a timeout the watcher runnable owns the listener callbacks;
					// finishIfActive makes sure only one path notifies, and never after a cancel.
					if (timeout == 0 && handle.finishIfActive() && listener != null)
					{
						if (exception == null)
						{
							listener.onRequestFinished(result);
						}
						else
						{
							listener.onRequestFailed(exception);
						}
					}

					// Rethrowing keeps the future's outcome in step with the listener, so a timed
					// watcher sees the failure through get().
					if (exception != null)
					{
						throw exception;
					}

					return result;
				}
			}, useThreadLimiter);

			handle.setFuture(future);

			// A separate pool task blocks on the future, so the caller never waits for the
			// timeout.
			if (timeout > 0)
			{
				ThreadPool.execute(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							T result = future.get(timeout, TimeUnit.MILLISECONDS);
							if (handle.finishIfActive() && listener != null)
							{
								listener.onRequestFinished(result);
							}
						}
						catch (Throwable e)
						{
							if (handle.finishIfActive() && listener != null)
							{
								listener.onRequestFailed(toNorneRaException(e));
							}
						}
					}
				});
			}
		}
		catch (Throwable e)
		{
			// Reached when submission itself fails, for example a thread-limited pool rejecting
			// the task; the listener still gets exactly one failure.
			if (handle.finishIfActive() && listener != null)
			{
				listener.onRequestFailed(toNorneRaException(e));
			}
		}

		return handle;
	}

	private static <T> T executeRequest(final RequestHandle<T> handle)
			throws NorneRaException
	{
		try
		{
			final long start = SystemClock.elapsedRealtime();

			handle.markRunning();

			AuthRequestBuilder<?> authBuilder = handle.getBuilder().getAuthenticationBuilder();

			// When a token is needed but empty, authenticate first and then restart the whole
			// request; authenticate disables auth on the builder, so the restart does not loop
			// here.
			if (requiresAuth(handle, authBuilder))
			{
				authenticate(authBuilder, handle);
				return executeRequest(handle);
			}

			final HttpRequestParams params = handle.getBuilder().build();

			if (authBuilder != null)
			{
				// The token is added after build() so that it matches the one just obtained by any
				// authentication step.
				authBuilder.addTokenToRequest(params);
			}

			handle.setRequest(HttpClientFactory
					                  .newHttpClientRequest(params, handle.getBuilder()
					                          .getErrorHandler()));

			final UrlResponse response = handle.getRequest().run();

			T result;
			// A 401 with auth enabled triggers one re-authentication and retry; because
			// authenticate disables auth, a second 401 is treated as an ordinary failure.
			if (response.isUnauthorized() && authBuilder != null && handle.getBuilder().isAuthEnabled())
			{
				authenticate(authBuilder, handle);
				result = executeRequest(handle);
			}
			else
			{

				if (response.isSuccessful())
				{
					try
					{
						result = handle.getBuilder().convert(response.getData());
					}
					catch (Throwable throwable)
					{
						// A cached body that fails conversion is evicted so it is not served
						// again; the error is recorded on the response so the overview reports it.
						handle.getRequest().removeCached();
						NorneRaUnhandledException exception =
								new NorneRaUnhandledException(throwable);
						response.setErrorReceived(exception);
						result = null;
					}
				}
				else
				{
					result = null;
				}

				// Duration is measured from before any nested authentication, so it includes that
				// time.
				long duration = SystemClock.elapsedRealtime() - start;
				RequestOverview requestOverview = new RequestOverview(params, response, duration);
				handle.getBuilder().handleRequestOverview(requestOverview);

				// A conversion failure is thrown too, so no null result is reported as a success.
				if (!response.isSuccessful() || response.getErrorReceived() != null)
				{
					throw response.getErrorReceived();
				}

			}

			return result;
		}
		catch (NorneRaException e)
		{
			// Already-typed exceptions pass through untouched; everything else is wrapped as
			// unhandled.
			throw e;
		}
		catch (Throwable e)
		{
			throw new NorneRaUnhandledException(e);
		}
	}

	/**
	 * <p>Returns an AuthRequestBuilder that handles the authentication of the SDK.</p>
	 *
	 * @param context The context to be used.
	 * @param auth The actual authentication token.
	 * @return An AuthRequestBuilder that handles the authentication of the SDK.
	 */
	public static AuthRequestBuilder<JSONObject> getBaseAuthenticationBuilder(Context context,
	                                                                          AuthenticationToken
			                                                                          auth)
	{
		return new BaseAuthenticationRequestBuilder(context, auth);
	}

	// Authentication is needed when it is enabled and the current token holds no value
	private static boolean requiresAuth(RequestHandle<?> handle,
	                                    AuthRequestBuilder<?> authBuilder)
	{
		if (handle.getBuilder().isAuthEnabled())
		{
			AuthenticationToken auth = handle.getBuilder().getAuthenticationBuilder()
			        .getAuthenticationToken();
			// A null token object means no authentication is attempted, only an empty or null
			// token value does.
			return auth != null && Validator.isNullOrEmpty(auth.getToken());
		}
		return false;
	}

	/**
	 * <p>Executes the authentiction step, and notifies the AuthBuilder with it's result.</p>
	 *
	 * @param builder The builder that represents the authentication request, positive or negative.
	 * @param mainHandler The original requestHandler.
	 * @throws NorneRaException Throws an nornera exception, that must be caught by the main
	 * request handler.
	 */
	private static <T> void authenticate(AuthRequestBuilder<T> builder, RequestHandle<?>
			mainHandler) throws NorneRaException
	{
		// The auth request reports errors through the main request's error handler.
		builder.setErrorHandlerManager(mainHandler.getBuilder().getErrorHandler());
		T auth = executeRequest(new RequestHandle<>(builder));

		// Once authentication request is finished, disable auth on the original request.
		mainHandler.getBuilder().disableAuth();

		builder.onAuthCompleted(auth);
	}

	private static NorneRaException toNorneRaException(Throwable e)
	{
		NorneRaException exception;
		if (e instanceof RejectedExecutionException)
		{
			exception = new NorneRaException("Communication ThreadPool rejected request", e);
		}
		else if (e instanceof TimeoutException | e instanceof InterruptedException)
		{
			exception = new com.nornera.android.core.communication.exception.TimeoutException
					("Request reached timeout");
		}
		else if (e instanceof NorneRaException)
		{
			exception = (NorneRaException) e;
		}
		else if (e instanceof ExecutionException)
		{
			// ExecutionException is unwrapped so callers see the exception thrown inside the task,
			// not the wrapper.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			exception = cause instanceof NorneRaException ? (NorneRaException) cause
			        : new NorneRaUnhandledException(cause);
		}
		else
		{
			exception = new NorneRaUnhandledException(e);
		}
		return exception;
	}

}

/*
 * Snapshot of one completed request, built in Communication.executeRequest from the params, the
 * response and the elapsed time, then passed to the builder's handleRequestOverview.
 */
package com.nornera.android.core.communication;

import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.UrlResponse;

public class RequestOverview
{

	// Instance variables

	private long timestamp;
	private Long duration;
	private HttpRequestParams requestParams;
	private UrlResponse response;

	// Constructors

	public RequestOverview(HttpRequestParams request, UrlResponse response, long duration)
	{
		// Wall-clock creation time, while the caller measures duration with the elapsed-realtime
		// clock.
		this.timestamp = System.currentTimeMillis();
		this.requestParams = request;
		this.response = response;
		this.duration = duration;
	}

	// Setters

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	// Getters

	public long getTimestamp()
	{
		return timestamp;
	}

	public Long getDuration()
	{
		return duration;
	}

	public Integer getRequestBodySize()
	{
		// Sizes and error flags return null, not zero or false, when the params, response or body
		// are missing; for example, a request with no body yields null here.
		return (requestParams != null && requestParams.getBody() != null) ? requestParams.getBody()
				.length : null;
	}

	public String getRequestUrl()
	{
		return (requestParams != null) ? requestParams.getUrl() : null;
	}

	public Integer getResponseBodySize()
	{
		return (response != null && response.getData() != null) ? response.getData().length : null;
	}

	public Boolean hasRequestError()
	{
		return (response != null) ? (response.getErrorReceived() != null) : null;
	}

	public String requestErrorMessage()
	{
		return (response != null && response.getErrorReceived() != null) ? response
				.getErrorReceived().getFormattedMessage() : null;
	}

}

/*
 * Bundles fixed client credentials and the token endpoint with a changeable token that
 * AuthRequestBuilder adds to requests.
 */
package com.nornera.android.core.communication;

import com.nornera.android.core.communication.util.RestfulMethod;

/**
 * <p>An OAuth client's credentials, the endpoint that issues its tokens and the token issued
 * last (empty until the first authentication).</p>
 */
public class AuthenticationToken
{

	private final RestfulMethod tokenMethod;
	private final String clientId;
	private final String clientSecret;
	/**
	 * volatile so that a token set on one thread is read by request threads without locking; null
	 * until setToken is first called.
	 */
	private volatile String token;

	public AuthenticationToken(RestfulMethod tokenMethod, String clientId, String clientSecret)
	{
		this.tokenMethod = tokenMethod;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public RestfulMethod getTokenMethod()
	{
		return tokenMethod;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}

}

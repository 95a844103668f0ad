/*
 * Extends HttpRequestBuilder with an AuthenticationToken that subclasses fill through
 * onAuthCompleted and that addTokenToRequest writes into other requests as a bearer header.
 */
package com.nornera.android.core.communication;

import android.content.Context;

import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.util.Validator;

/**
 * <p>The request that obtains a token, and the holder that adds that token to other requests.</p>
 */
public abstract class AuthRequestBuilder<T> extends HttpRequestBuilder<T>
{

	private final AuthenticationToken authenticationToken;

	protected AuthRequestBuilder(Context context, RestfulMethod method, DataConverter<T> converter,
	                             AuthenticationToken authenticationToken)
	{
		super(context, method, converter);
		this.authenticationToken = authenticationToken;
	}

	public AuthenticationToken getAuthenticationToken()
	{
		return authenticationToken;
	}

	public void addTokenToRequest(HttpRequestParams params)
	{
		// A null holder, or a token that Validator.isNullOrEmpty rejects, adds no header, so the
		// request goes out without authorization; otherwise the header reads "Bearer " followed by
		// the token.
		if (authenticationToken != null && !Validator.isNullOrEmpty(authenticationToken.getToken()))
		{
			params.setHeader("Authorization", "Bearer " + authenticationToken.getToken());
		}
	}

	/**
	 * <p>Takes in the answer of the authentication request.</p>
	 */
	public abstract void onAuthCompleted(T result);

}

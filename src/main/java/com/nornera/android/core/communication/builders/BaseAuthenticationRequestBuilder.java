/*
 * Builds the token request and stores its answer. build() takes the params the parent builder
 * makes for the token's method and gives them a form body with the client-credentials grant, the
 * client id and the client secret. onAuthCompleted then reads access_token from the JSON answer
 * into the same AuthenticationToken.
 */
package com.nornera.android.core.communication.builders;

import android.content.Context;

import com.nornera.android.core.communication.AuthRequestBuilder;
import com.nornera.android.core.communication.AuthenticationToken;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * <p>Obtains an OAuth token with the client-credentials grant and keeps it in the
 * AuthenticationToken.</p>
 */
public class BaseAuthenticationRequestBuilder extends AuthRequestBuilder<JSONObject>
{

	public BaseAuthenticationRequestBuilder(Context context, AuthenticationToken token)
	{
		super(context, token.getTokenMethod(), DataConverter.JSON, token);
	}

	@Override
	public HttpRequestParams build()
	{
		HttpRequestParams params = super.build();
		AuthenticationToken token = getAuthenticationToken();
		try
		{
			// Both values are URL-encoded so that '&' or '=' inside them cannot split the form;
			// for example, a secret "a&b" is sent as a%26b.
			String form = "grant_type=client_credentials&client_id=" + encode(token.getClientId())
					+ "&client_secret=" + encode(token.getClientSecret());
			params.setBody(form.getBytes("UTF-8"), "application/x-www-form-urlencoded");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		return params;
	}

	private static String encode(String value) throws UnsupportedEncodingException
	{
		// A null id or secret is sent as an empty field, not as the text "null".
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	@Override
	public void onAuthCompleted(JSONObject result)
	{
		// A null answer, or one without access_token, leaves the token null.
		getAuthenticationToken().setToken(result != null ? result.optString("access_token", null)
		                                                 : null);
	}

}

/*
 * Implementations return only a client id; no secret or token belongs to this interface.
 */
package com.nornera.android.core.communication;

/**
 * <p>The id an app uses with the SDK's servers.</p>
 */
public interface AuthenticationId
{

	String getClientId();

}

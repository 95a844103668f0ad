/*
 * Base exception that can carry server extras; HttpRequest fills them with the parsed error body.
 */
package com.nornera.android.core.exception;

import org.json.JSONObject;

/**
 * <p>Base of the SDK's checked exceptions. Extras hold the data a server sent with an error.</p>
 */
public class NorneRaException extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the extras are not part of the serialized form.
	 */
	private transient JSONObject extras;

	public NorneRaException(String message)
	{
		super(message);
	}

	public NorneRaException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public JSONObject getExtras()
	{
		return extras;
	}

	public void setExtras(JSONObject extras)
	{
		this.extras = extras;
	}

	/**
	 * @return The class name and the message, for logs.
	 */
	public String getFormattedMessage()
	{
		String message = getMessage();
		// With no message, the cause's toString() is used, for example "X: java.io.IOException:
		// reset"; with neither a message nor a cause, the text ends in "null".
		if (message == null && getCause() != null)
		{
			message = getCause().toString();
		}
		return getClass().getSimpleName() + ": " + message;
	}

}

/*
 * Keeps ErrorHandlers in registration order, without duplicates, and maps an error type to an
 * exception by asking each handler in turn.
 */
package com.nornera.android.core.exception;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>A registry of ErrorHandlers. The first handler that claims an error type's prefix turns the
 * full type into an exception.</p>
 */
public class ErrorHandlerManager
{

	private final List<ErrorHandler> handlers = new CopyOnWriteArrayList<>();

	public ErrorHandlerManager()
	{
	}

	public ErrorHandlerManager register(ErrorHandler handler)
	{
		if (handler != null && !handlers.contains(handler))
		{
			handlers.add(handler);
		}
		return this;
	}

	/**
	 * @param type The error type, such as "retail_map.not_found".
	 * @return The exception for the type: a registered handler's, or a NorneRaAPIException.
	 */
	public NorneRaException toException(String type, String message)
	{
		if (type != null)
		{
			int dot = type.indexOf('.');
			// For example, "retail_map.not_found" is matched by "retail_map"; a type with no dot
			// is its own prefix.
			String prefix = dot < 0 ? type : type.substring(0, dot);
			for (ErrorHandler handler : handlers)
			{
				if (handler.shouldHandler(prefix))
				{
					try
					{
						// A handler that claims the prefix but returns without throwing is passed
						// over, and the next one is asked.
						handler.handle(type);
					}
					catch (NorneRaException e)
					{
						return e;
					}
				}
			}
		}
		// Uses the message, or the type when the message is null, or "null" when both are null.
		return new NorneRaAPIException(message != null ? message : String.valueOf(type));
	}

}

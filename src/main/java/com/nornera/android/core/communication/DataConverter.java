package com.nornera.android.core.communication;

import com.nornera.android.core.util.JsonUtils;

import org.json.JSONObject;

/**
 * <p>Interface used to convert byte arrays to objects of type T.</p>
 */
public interface DataConverter<T>
{

	/**
	 * Shared converter that parses the response bytes as a JSON object.
	 */
	public static final DataConverter<JSONObject> JSON = new DataConverter<JSONObject>()
	{

		@Override
		public JSONObject convert(byte[] bytes) throws Exception
		{
			return JsonUtils.toJsonObject(bytes);
		}
	};

	/**
	 * <p>Converts the provided data and provides an object of type T as return.</p>
	 *
	 * @param data The data to be converted.
	 * @return The object of type T representing the data provided as parameter.
	 */
	public T convert(byte[] data) throws Exception;

}

/*
 * Maps annotated fields to and from a JSON object by reflection. Both directions walk from the
 * runtime class up through its superclasses, stopping before JsonableModel, so inherited fields
 * take part too. Fields whose type is a JsonableModel are handled recursively as nested objects.
 * Parsing only assigns the keys that are present, so defaults and earlier values survive a partial
 * JSON object.
 */
package com.nornera.android.core.serialization.json;

import com.nornera.android.core.exception.InvalidMappingException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A model whose fields marked with {@link JsonField} are read from and written to JSON. Keys
 * absent from the JSON leave their fields unchanged.</p>
 */
public abstract class JsonableModel
{

	/**
	 * <p>The JSON key of a field.</p>
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JsonField
	{
		String key();
	}

	public void parseFromJSON(JSONObject json) throws InvalidMappingException
	{
		if (json == null)
		{
			return;
		}
		// Subclass fields are visited before superclass fields.
		for (Class<?> type = getClass(); type != null && type != JsonableModel.class;
		     type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
			{
				JsonField annotation = field.getAnnotation(JsonField.class);
				// Static fields are ignored. A key that is missing or holds JSON null leaves the
				// field as it is and never reaches the type check below.
				if (annotation == null || Modifier.isStatic(field.getModifiers()) || !json
						.has(annotation.key()) || json.isNull(annotation.key()))
				{
					continue;
				}
				// Allows private fields to be read and written.
				field.setAccessible(true);
				try
				{
					readField(field, json, annotation.key());
				}
				catch (JSONException | IllegalAccessException | InstantiationException e)
				{
					// Reflection and JSON errors are wrapped with the key and class name. An
					// InvalidMappingException from a nested model passes through as it is.
					throw new InvalidMappingException("Invalid value for key '" + annotation.key()
							                                  + "' of " + getClass().getSimpleName(), e);
				}
			}
		}
	}

	private void readField(Field field, JSONObject json, String key) throws JSONException,
			IllegalAccessException, InstantiationException, InvalidMappingException
	{
		Class<?> type = field.getType();
		if (type == long.class || type == Long.class)
		{
			field.set(this, json.getLong(key));
		}
		else if (type == int.class || type == Integer.class)
		{
			field.set(this, json.getInt(key));
		}
		else if (type == float.class || type == Float.class)
		{
			// The value is read as a double and narrowed, so 0.1 becomes 0.1f.
			field.set(this, (float) json.getDouble(key));
		}
		else if (type == double.class || type == Double.class)
		{
			field.set(this, json.getDouble(key));
		}
		else if (type == boolean.class || type == Boolean.class)
		{
			field.set(this, json.getBoolean(key));
		}
		else if (type == String.class)
		{
			field.set(this, json.getString(key));
		}
		else if (JsonableModel.class.isAssignableFrom(type))
		{
			// An existing nested instance is reused, so the nested fields whose keys are absent
			// keep their values.
			JsonableModel nested = (JsonableModel) field.get(this);
			if (nested == null)
			{
				try
				{
					// Needs a no-argument constructor, which may be private.
					java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					nested = (JsonableModel) constructor.newInstance();
				}
				catch (ReflectiveOperationException e)
				{
					throw new InvalidMappingException("Cannot create " + type.getSimpleName(), e);
				}
				field.set(this, nested);
			}
			// Throws JSONException when the value is not an object, and that is wrapped by the
			// caller.
			nested.parseFromJSON(json.getJSONObject(key));
		}
		else
		{
			// Other types, such as lists, fail only when their key is present and not null.
			throw new InvalidMappingException("Unsupported field type " + type.getSimpleName());
		}
	}

	public JSONObject parseToJSON()
	{
		JSONObject json = new JSONObject();
		// Fields are visited subclass first, so when two fields share a key, the superclass
		// field's put wins.
		for (Class<?> type = getClass(); type != null && type != JsonableModel.class;
		     type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
			{
				JsonField annotation = field.getAnnotation(JsonField.class);
				if (annotation == null || Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}
				field.setAccessible(true);
				try
				{
					Object value = field.get(this);
					if (value instanceof JsonableModel)
					{
						value = ((JsonableModel) value).parseToJSON();
					}
					else if (value instanceof Float)
					{
						// Float values are stored as doubles.
						value = ((Float) value).doubleValue();
					}
					// Null fields are left out, so parsing the output back leaves those fields
					// unchanged.
					if (value != null)
					{
						json.put(annotation.key(), value);
					}
				}
				catch (IllegalAccessException | JSONException e)
				{
					// A field that cannot be written is left out.
				}
			}
		}
		return json;
	}

}

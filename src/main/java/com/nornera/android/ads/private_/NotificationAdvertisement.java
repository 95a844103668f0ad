/*
 * Extends Advertisement with a notification's title and message, read after the shared fields and
 * written back under the same keys.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.AdType;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad shown as a system notification.
 */
public class NotificationAdvertisement extends Advertisement {

  private String title;
  private String message;

  public NotificationAdvertisement(JSONObject jsonObject, AdType expectedType) throws InvalidMappingException {
    super(jsonObject, expectedType);
  }

  @Override
  public void parseFromJSON(JSONObject source) throws InvalidMappingException {
    super.parseFromJSON(source);
    try {
      // A missing or JSON-null key keeps the field's previous value, null on a new ad; getString
      // turns a non-text value, such as a number, into its string form.
      title = source.has("title") && !source.isNull("title") ? source.getString("title") : title;
      message = source.has("message") && !source.isNull("message") ? source.getString("message") : message;
    } catch (JSONException e) {
      throw new InvalidMappingException("Invalid JSONMapping for NotificationAdvertisement", e);
    }
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject jsonObject = super.parseToJSON();
    try {
      // Null fields are left out of the JSON, since org.json's put removes a key given null.
      jsonObject.put("title", title);
      jsonObject.put("message", message);
    } catch (JSONException e) {
      // Ignore
    }
    return jsonObject;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }
}

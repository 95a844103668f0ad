/*
 * Extends Advertisement with an image URL, an icon URL and a free-form custom fields object, read
 * from the "iurl", "icon_url" and "cf" keys. The custom fields object is transient, so its text
 * form is also kept in customFieldsJson. getCustomFields rebuilds the object from that text
 * whenever the object is null but the text is present.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.AdType;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdvertisement extends Advertisement {

  private String imageUrl;
  private String iconUrl;
  /**
   * Marked transient, so serialization skips it. customFieldsJson holds the copy that survives.
   */
  private transient JSONObject customFields;

  String customFieldsJson;

  public CustomAdvertisement() {
  }

  public CustomAdvertisement(JSONObject jsonObject, AdType expectedType) throws InvalidMappingException {
    super(jsonObject, expectedType);
    // customFields is copied to text only if it is already set once the superclass constructor
    // returns. The copy is taken once here and is not refreshed afterwards.
    if (customFields != null) {
      this.customFieldsJson = customFields.toString();
    }
  }

  @Override
  public void parseFromJSON(JSONObject source) throws InvalidMappingException {
    super.parseFromJSON(source);
    try {
      // A missing key or a JSON null leaves the field untouched, so absent values stay null
      // instead of becoming the text "null".
      if (source.has("iurl") && !source.isNull("iurl")) {
        this.imageUrl = source.getString("iurl");
      }
      if (source.has("icon_url") && !source.isNull("icon_url")) {
        this.iconUrl = source.getString("icon_url");
      }
      // If "cf" holds anything other than a JSON object, getJSONObject throws, and this is
      // reported as InvalidMappingException.
      if (source.has("cf") && !source.isNull("cf")) {
        this.customFields = source.getJSONObject("cf");
      }
    } catch (JSONException e) {
      throw new InvalidMappingException("Invalid JSONMapping for Advertisement", e);
    }
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject jsonObject = super.parseToJSON();
    try {
      if (imageUrl != null) {
        jsonObject.put("iurl", imageUrl);
      }
      if (iconUrl != null) {
        jsonObject.put("icon_url", iconUrl);
      }
      if (customFields != null) {
        jsonObject.put("cf", customFields);
      }
    } catch (JSONException e) {
      // Ignore
    }
    return jsonObject;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public JSONObject getCustomFields() {
    restoreCustomFields();
    return customFields;
  }

  private void restoreCustomFields() {
    try {
      // The object is rebuilt at most once per successful parse. Malformed text is ignored and
      // leaves customFields null, so getCustomFields then returns null.
      if (this.customFields == null && customFieldsJson != null) {
        customFields = new JSONObject(customFieldsJson);
      }
    } catch (JSONException e) {
      //Ignore
    }
  }

}

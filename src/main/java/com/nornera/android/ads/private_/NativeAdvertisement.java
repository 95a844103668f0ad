/*
 * Extends Advertisement with the texts, image URLs and rating of a native ad, read after the
 * shared fields and written back under the same keys, so parseToJSON output can be fed to
 * parseFromJSON again. The app receives the parts through the getters and arranges them itself.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.AdType;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad made of parts that the app lays out itself.
 */
public class NativeAdvertisement extends Advertisement {

  private String title;
  private String description;
  private String callToAction;
  private String iconUrl;
  private String mainImageUrl;
  /**
   * A Double rather than a double, so a missing rating stays null and differs from a rating of 0.
   */
  private Double rating;

  public NativeAdvertisement(JSONObject jsonObject, AdType expectedType) throws InvalidMappingException {
    super(jsonObject, expectedType);
  }

  @Override
  public void parseFromJSON(JSONObject source) throws InvalidMappingException {
    super.parseFromJSON(source);
    try {
      // Each text field keeps its previous value when its key is missing or JSON null, null on a
      // new ad; note the call to action comes from "cta" and the images from "icon_url" and
      // "image_url".
      title = source.has("title") && !source.isNull("title") ? source.getString("title") : title;
      description = source.has("description") && !source.isNull("description") ? source.getString("description") : description;
      callToAction = source.has("cta") && !source.isNull("cta") ? source.getString("cta") : callToAction;
      iconUrl = source.has("icon_url") && !source.isNull("icon_url") ? source.getString("icon_url") : iconUrl;
      mainImageUrl = source.has("image_url") && !source.isNull("image_url") ? source.getString("image_url") : mainImageUrl;
      if (source.has("rating") && !source.isNull("rating")) {
        // getDouble also takes numeric strings; any other value fails the whole mapping.
        rating = source.getDouble("rating");
      }
    } catch (JSONException e) {
      throw new InvalidMappingException("Invalid JSONMapping for NativeAdvertisement", e);
    }
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject jsonObject = super.parseToJSON();
    try {
      jsonObject.put("title", title);
      jsonObject.put("description", description);
      jsonObject.put("cta", callToAction);
      jsonObject.put("icon_url", iconUrl);
      jsonObject.put("image_url", mainImageUrl);
      // Null fields, rating included, are left out of the JSON, since org.json removes a key put
      // with null.
      jsonObject.put("rating", rating);
    } catch (JSONException e) {
      // Ignore
    }
    return jsonObject;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getMainImageUrl() {
    return mainImageUrl;
  }

  public Double getRating() {
    return rating;
  }
}

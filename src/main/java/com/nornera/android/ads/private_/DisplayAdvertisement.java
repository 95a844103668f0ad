/*
 * Adds the HTML and size of a display ad on top of Advertisement's fields; HtmlAdView loads the
 * HTML and turns the size into pixels.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.AdType;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTML ad shown in a web view, with its size in dips.
 */
public class DisplayAdvertisement extends Advertisement {

  private String html;
  private int width;
  private int height;

  public DisplayAdvertisement(JSONObject jsonObject, AdType expectedType) throws InvalidMappingException {
    super(jsonObject, expectedType);
  }

  @Override
  public void parseFromJSON(JSONObject source) throws InvalidMappingException {
    super.parseFromJSON(source);
    try {
      // A missing or JSON-null html leaves the field as it was, null on a new ad.
      if (source.has("html") && !source.isNull("html")) {
        this.html = source.getString("html");
      }
      // A missing width or height stays 0, which HtmlAdView lays out as MATCH_PARENT; getInt also
      // accepts numeric strings and cuts fractions, and fails the mapping for other values.
      if (source.has("width")) {
        this.width = source.getInt("width");
      }
      if (source.has("height")) {
        this.height = source.getInt("height");
      }
    } catch (JSONException e) {
      throw new InvalidMappingException("Invalid JSONMapping for DisplayAdvertisement", e);
    }
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject jsonObject = super.parseToJSON();
    try {
      // A null html is left out of the JSON, since org.json's put removes a key given null.
      jsonObject.put("html", html);
      jsonObject.put("width", width);
      jsonObject.put("height", height);
    } catch (JSONException e) {
      // Ignore
    }
    return jsonObject;
  }

  public String getHtml() {
    return html;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}

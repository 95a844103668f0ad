/*
 * Holds the fields every ad shares and maps them from and to the server's JSON. Subclasses call
 * super.parseFromJSON and super.parseToJSON first and then add their own keys. The type is never
 * read from JSON but given by the caller, so parseToJSON writes a "type" key that parseFromJSON
 * does not read back.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.AdType;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the ad server sends it: its id, click URL and whether it is a video. Two ads are equal
 * when their id and type are.
 */
public class Advertisement {

  private String id;
  private String clickUrl;
  private boolean video;
  private AdType type;

  /**
   * Leaves every field null and video false.
   */
  public Advertisement() {
  }

  public Advertisement(JSONObject jsonObject, AdType expectedType) throws InvalidMappingException {
    this.type = expectedType;
    // parseFromJSON is overridden by the subclasses, so their version runs here, before their own
    // field initializers; a field initializer added in a subclass would overwrite the value just
    // parsed.
    parseFromJSON(jsonObject);
  }

  public void parseFromJSON(JSONObject source) throws InvalidMappingException {
    if (source == null) {
      throw new InvalidMappingException("No JSON for Advertisement");
    }
    try {
      // A missing or JSON-null id or click_url leaves the field as it was, null on a new ad.
      if (source.has("id") && !source.isNull("id")) {
        this.id = source.getString("id");
      }
      if (source.has("click_url") && !source.isNull("click_url")) {
        this.clickUrl = source.getString("click_url");
      }
      // getBoolean takes true, false or the strings "true" and "false"; any other value, a JSON
      // null included, ends in InvalidMappingException.
      if (source.has("video")) {
        this.video = source.getBoolean("video");
      }
    } catch (JSONException e) {
      throw new InvalidMappingException("Invalid JSONMapping for Advertisement", e);
    }
  }

  public JSONObject parseToJSON() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", id);
      jsonObject.put("click_url", clickUrl);
      jsonObject.put("video", video);
      if (type != null) {
        jsonObject.put("type", type.getValue());
      }
    } catch (JSONException e) {
      // Ignore
    }
    return jsonObject;
  }

  public String getId() {
    return id;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  public boolean isVideo() {
    return video;
  }

  public AdType getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Advertisement that = (Advertisement) o;
    // clickUrl and video take no part, so two ads with the same id and type are equal even when
    // their URLs differ; hashCode uses the same two fields.
    return (id != null ? id.equals(that.id) : that.id == null) && type == that.type;
  }

  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    return 31 * result + (type != null ? type.hashCode() : 0);
  }
}

/*
 * A picture backed by an Android raw resource. openStream opens the resource through the context's
 * Resources, and loadPlaceholder decodes it with the base class's loadFromResource. The
 * constructor keeps the category name and resource id and passes fixed values true, 0, false and
 * false to the base.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.InputStream;

public class ResourcePicture extends AbstractPicture {
  
  private int resourceId;
  
  public ResourcePicture(int resourceId, String categoryName, boolean recycleBitmap, int pictureLimitMin, boolean cachePlaceholder, boolean downloadPlaceholder) {
    super(categoryName, true, 0, false, false);
    this.resourceId = resourceId;
  }

  @Override
  public final InputStream openStream(Context context) {
    InputStream result = null;
    // When the id names no resource, this logs the error and returns null instead of throwing, so
    // callers must check for null.
    try {
      result = context.getResources().openRawResource(resourceId);
    } catch(Resources.NotFoundException e) {
      Log.e("ResourcePicture", "Error while opening resource", e);
    }
    return result;
  }

  @Override
  public final Bitmap loadPlaceholder(Context context) {
    return loadFromResource(context, resourceId);
  }

  public final int getResourceId() {
    return resourceId;
  }
}

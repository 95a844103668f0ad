/*
 * Reads a whole SVG document into memory and checks that it has an svg root tag and a closing tag.
 * It then takes the width and height declared on that root tag.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.util.StreamHelper;
import com.nornera.android.location.exception.MapInvalidImageException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SVG image of a retail map, with the size its root element declares.
 */
public class RetailMapResponse
{
  private static final Pattern SVG_ROOT = Pattern.compile("<svg\\b[^>]*>", Pattern.CASE_INSENSITIVE);

  private final String svg;
  private final float width;
  private final float height;

  /**
   * Reads and closes the stream.
   */
  public RetailMapResponse(InputStream svgStream) throws MapInvalidImageException
  {
    try
    {
      svg = StreamHelper.toString(svgStream);
    }
    catch (IOException e)
    {
      throw new MapInvalidImageException("The map image could not be read", e);
    }
    Matcher root = SVG_ROOT.matcher(svg);
    // The match on the opening tag ignores case, but the check for the closing tag does not.
    if (!root.find() || !svg.contains("</svg>"))
    {
      throw new MapInvalidImageException("The map image is not an SVG image");
    }
    // Both sizes come from the first svg tag only; for <svg width="800" height="600"> they are 800
    // and 600.
    width = attribute(root.group(), "width");
    height = attribute(root.group(), "height");
  }

  private static float attribute(String element, String name)
  {
    Matcher matcher = Pattern.compile("\\b" + name + "\\s*=\\s*\"([0-9.]+)").matcher(element);
    // Only double-quoted values that start with digits or dots match; a missing attribute gives 0,
    // which IndoorMapView then rejects.
    return matcher.find() ? Float.parseFloat(matcher.group(1)) : 0;
  }

  public String getSvg()
  {
    return svg;
  }

  public float getWidth()
  {
    return width;
  }

  public float getHeight()
  {
    return height;
  }
}

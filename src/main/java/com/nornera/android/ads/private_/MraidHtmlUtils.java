package com.nornera.android.ads.private_;

import java.util.regex.Pattern;

/**
 * Utils class general enough for any Mraid+Html usage.
 */
public class MraidHtmlUtils {

  /**
   * Matches a script tag whose src attribute is exactly mraid.js in matching quotes, plus any
   * trailing newlines. The file name is quoted so its dot is literal.
   */
  private static final String mraidScriptPattern = "<script\\s+[^>]*\\bsrc\\s*=\\s*([\"'])" + Pattern.quote("mraid.js") + "\\1[^>]*>\\s*</script>\\n*";
  private static final String resourcesValidatorScriptPattern = "<script\\s+[^>]*\\bsrc\\s*=\\s*([\"'])" + Pattern.quote("resourcesValidator.js") + "\\1[^>]*>\\s*</script>\\n*";

  /**
   * Check if provided HTML is a full HTML document.
   */
  public static boolean isHtmlDocument(String markup) {
    // Any <html tag, in any case, counts as a full document. A null markup throws.
    Pattern pattern = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);
    return pattern.matcher(markup).find();
  }

  /**
   * Check if markup is HTML code and has a reference to mraid.js.
   */
  public static boolean hasMraidScript(String markup) {
    return markup == null ? false : Pattern.compile(mraidScriptPattern, Pattern.CASE_INSENSITIVE).matcher(markup).find();
  }

  /**
   * Check if markup is HTML code and has a reference to resourcesValidator.js.
   */
  public static boolean hasResourcesValidatorScript(String markup) {
    return markup == null ? false : Pattern.compile(resourcesValidatorScriptPattern, Pattern.CASE_INSENSITIVE).matcher(markup).find();
  }

  /**
   * Wrap incomplete HTML document.
   */
  public static String wrapInHtml(String markup) {
    // A full document is returned unchanged. Fragments are put in a transparent, non-scrolling,
    // zero-margin page with a device-width viewport.
    if (isHtmlDocument(markup)) {
      return markup;
    }

    final String text =
        "<!DOCTYPE html>" +
            "<html style=\"background-color:transparent;margin:0;padding:0;border:0;overflow:hidden;\">" +
            "<head>" +
            "<meta name=\"viewport\" content=\"width=device-width,height=device-height,user-scalable=no,initial-scale=1\">" +
            "</head>" +
            "<body frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"no\" style=\"background-color:transparent;margin:0;padding:0;border:0;overflow:hidden;\">" +
            markup +
            "</body>" +
            "</html>";
    return text;
  }
}

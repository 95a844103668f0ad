/*
 * Checks MraidHtmlUtils in three ways: it wraps HTML fragments into a full document, it leaves
 * existing documents alone, and it finds a script tag that loads mraid.js.
 */
package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.memePhoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MraidHtmlUtilsTest {

  @Test
  public void wrapsFragmentsAndKeepsDocuments() {
    String fragment = "<div>ad</div>";
    String wrapped = MraidHtmlUtils.wrapInHtml(fragment);
    assertTrue(MraidHtmlUtils.isHtmlDocument(wrapped));
    assertTrue(wrapped.contains("<body") && wrapped.contains(fragment));
    String document = "<HTML><body>x</body></HTML>";
    // A document is detected whatever the case of its tags, and it is returned unchanged.
    assertEquals(document, MraidHtmlUtils.wrapInHtml(document));
  }

  @Test
  public void findsOnlyExactMraidScript() {
    assertTrue(MraidHtmlUtils.hasMraidScript("<script src='mraid.js'></script>"));
    // The dot must be literal and both quotes must match, so these near misses do not count; null
    // gives false.
    assertFalse(MraidHtmlUtils.hasMraidScript("<script src=\"mraidXjs\"></script>"));
    assertFalse(MraidHtmlUtils.hasMraidScript("<script src=\"mraid.js'></script>"));
    assertFalse(MraidHtmlUtils.hasMraidScript(null));
  }

  @Test
  public void appResourcesAreLoaded() {
    // Confirms that strings from the imported R class resolve in the test application.
    assertEquals("Tattoo Photo", RuntimeEnvironment.getApplication().getString(R.string.app_name));
  }
}

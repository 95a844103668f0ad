package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;

import com.nornera.android.ads.AdActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomActionHandlerTest {

  private final Application context = RuntimeEnvironment.getApplication();

  /**
   * Builds a calendar-event URL with a fixed summary, opaque transparency and a recurrence of
   * every second week on days 1 and 3 with one exception date; only start and end vary between
   * calls.
   */
  private static String calendarUrl(String start, String end) throws Exception {
    Map<String, Object> recurrence = new LinkedHashMap<>();
    recurrence.put("frequency", "weekly");
    recurrence.put("interval", 2);
    recurrence.put("daysInWeek", Arrays.asList(1, 3));
    recurrence.put("exceptionDates", Arrays.asList("2024-01-10T09:00:00Z"));
    Map<String, Object> params = new HashMap<>();
    // The ampersand must survive URL encoding and come back unchanged as the event title.
    params.put("summary", "Sale & more");
    params.put("start", start);
    params.put("end", end);
    params.put("transparency", "opaque");
    params.put("recurrence", recurrence);
    return CustomActionUrlBuilder.buildUrl(CustomActionType.CREATE_CALENDAR_EVENT, params);
  }

  @Test
  public void calendarEventNeedsPermissionAndCarriesItsRecurrence() throws Exception {
    String url = calendarUrl("2024-01-08T09:00:00Z", "2024-01-08T10:00:00+01:00");
    assertEquals(CustomActionType.CREATE_CALENDAR_EVENT, CustomActionHandler.resolveActionType(url));
    // Without WRITE_CALENDAR the action is refused.
    assertFalse(CustomActionHandler.handleAction(context, url));

    shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALENDAR);
    assertTrue(CustomActionHandler.handleAction(context, url));
    // Even when handleAction succeeds, the queue of started activities stays empty.
    assertNull(shadowOf(context).getNextStartedActivity());

    assertTrue(CustomActionHandler.executeAction(context, url));
    Intent intent = shadowOf(context).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, intent.getAction());
    assertEquals("Sale & more", intent.getStringExtra(CalendarContract.Events.TITLE));
    // The begin time is the start string read as an instant, in epoch milliseconds.
    assertEquals(1704704400000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    // Frequency and interval are copied over, and days 1 and 3 become MO and WE, each followed by
    // a comma.
    assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE,;", intent.getStringExtra(CalendarContract.Events.RRULE));
    // The exception date is rewritten in compact UTC form, also followed by a comma.
    assertEquals("20240110T090000Z,", intent.getStringExtra(CalendarContract.Events.EXDATE));
    // Opaque transparency becomes availability 0, which the calendar contract names
    // AVAILABILITY_BUSY.
    assertEquals(0, intent.getIntExtra(CalendarContract.Events.AVAILABILITY, -1));
  }

  @Test
  public void invalidActionsAreRefused() throws Exception {
    // Both permissions are granted, so each refusal below comes from the URL itself.
    shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // An end before the start, and a date that cannot be read.
    assertFalse(CustomActionHandler.executeAction(context, calendarUrl("2024-01-08T09:00:00Z", "2024-01-08T08:00:00Z")));
    assertFalse(CustomActionHandler.executeAction(context, calendarUrl("next monday", null)));
    // Only the ubee scheme with a known action name resolves; any other scheme or host gives
    // UNDEFINED.
    assertEquals(CustomActionType.UNDEFINED, CustomActionHandler.resolveActionType("http://playVideo?url=x"));
    assertEquals(CustomActionType.UNDEFINED, CustomActionHandler.resolveActionType("ubee://dance"));
    // storePicture refuses a file URL even when the storage permission is held.
    assertFalse(CustomActionHandler.executeAction(context, "ubee://storePicture?url=file%3A%2F%2Fx.png"));
    // None of the refused calls above started an activity.
    assertNull(shadowOf(context).getNextStartedActivity());
  }

  @Test
  public void playVideoAndStorePictureStartTheirActivities() throws Exception {
    String video = "ubee://playVideo?url=https%3A%2F%2Fcdn.example%2Fad.mp4";
    // No activity can play the video yet, so it cannot be handled.
    assertFalse(CustomActionHandler.handleAction(context, video));
    Intent player = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("https://cdn.example/ad.mp4"), "video/*");
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new android.content.pm.ActivityInfo();
    info.activityInfo.packageName = "player";
    info.activityInfo.name = "Player";
    // Registering an activity for a VIEW intent with this video's data and type lets executeAction
    // start it.
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(player, info);
    assertTrue(CustomActionHandler.executeAction(context, video));
    assertEquals("https://cdn.example/ad.mp4", shadowOf(context).getNextStartedActivity().getDataString());

    String picture = "ubee://storePicture?url=https%3A%2F%2Fcdn.example%2Fad.png";
    // storePicture is refused without WRITE_EXTERNAL_STORAGE; once it is granted, AdActivity is
    // started.
    assertFalse(CustomActionHandler.executeAction(context, picture));
    shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertTrue(CustomActionHandler.executeAction(context, picture));
    Intent store = shadowOf(context).getNextStartedActivity();
    assertEquals(AdActivity.class.getName(), store.getComponent().getClassName());
  }
}

/*
 * Turns the loosely typed parameter map of a calendar action into a CalendarEvent: text values
 * through toString, dates through parseDate and the recurrence through RecurrenceRule. parseDate
 * and parseDates are shared with RecurrenceRule, which reads its expiry and exception dates the
 * same way. Reading never checks that the event makes sense; callers ask isValid for that
 * afterwards.
 */
package com.nornera.android.ads.private_;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar event an ad asks to create, from the parameters of a createCalendarEvent action:
 * summary, description, location, start, end, status, transparency and recurrence (a JSON
 * object). Dates are ISO 8601 date-times or milliseconds since the epoch.
 */
public class CalendarEvent {

  /**
   * Tried in this order because DateFormat.parse accepts a string whose start matches and ignores
   * the rest, so the longer patterns with a zone must come before the shorter ones, or
   * "yyyy-MM-dd" would take every string and drop its time. Patterns without a zone read the time
   * in the device's default zone.
   */
  private static final String[] DATE_PATTERNS = {
      "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
      "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"
  };

  private String title;
  private String description;
  private String location;
  private String status;
  private String availability;
  private Date beginDate;
  private Date endDate;
  private RecurrenceRule recurrenceRule;

  /**
   * Throws IllegalArgumentException when a date or the recurrence cannot be read.
   */
  public static CalendarEvent fromParams(Map<String, Object> params) {
    CalendarEvent event = new CalendarEvent();
    event.title = text(params.get("summary"));
    event.description = text(params.get("description"));
    event.location = text(params.get("location"));
    event.status = text(params.get("status"));
    event.availability = text(params.get("transparency"));
    event.beginDate = parseDate(params.get("start"));
    event.endDate = parseDate(params.get("end"));
    Object recurrence = params.get("recurrence");
    if (recurrence != null) {
      try {
        // A JSONObject is used as it is; any other value, such as a JSON string, is parsed from
        // its toString.
        JSONObject json = recurrence instanceof JSONObject ? (JSONObject) recurrence : new JSONObject(recurrence.toString());
        event.recurrenceRule = RecurrenceRule.fromJson(json);
      } catch (JSONException e) {
        // A bad date inside the recurrence, such as its expiry, is not caught here and reaches the
        // caller as IllegalArgumentException directly.
        throw new IllegalArgumentException("Invalid recurrence: " + recurrence, e);
      }
    }
    return event;
  }

  /**
   * Any non-null value becomes its string form, so a numeric summary is kept as text.
   */
  private static String text(Object value) {
    return value == null ? null : value.toString();
  }

  static Date parseDate(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      // longValue drops any fractional part of the number.
      return new Date(((Number) value).longValue());
    }
    String text = value.toString().trim();
    // Nine or more digits, optionally negative, are taken as epoch milliseconds; shorter digit
    // runs fall through to the patterns, none of which matches a bare number, so they end in
    // IllegalArgumentException.
    if (text.matches("-?\\d{9,}")) {
      return new Date(Long.parseLong(text));
    }
    // "Z" and "+hh:mm" offsets are turned into the "+hhmm" form SimpleDateFormat reads.
    String normalized = text.replaceAll("Z$", "+0000").replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
    // A trailing "Z" has become "+0000" and an offset "+05:30" has become "+0530", which the Z
    // letter in the patterns reads.
    for (String pattern : DATE_PATTERNS) {
      try {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        return format.parse(normalized);
      } catch (ParseException ignored) {
        // Try the next pattern
      }
    }
    // Reached only when no pattern matches; the message shows the trimmed input, not the
    // normalized one.
    throw new IllegalArgumentException("Invalid date: " + text);
  }

  static List<Date> parseDates(JSONArray array) throws JSONException {
    List<Date> dates = new ArrayList<>();
    // A null array yields an empty list, not null.
    for (int i = 0; array != null && i < array.length(); i++) {
      dates.add(parseDate(array.get(i)));
    }
    return dates;
  }

  /**
   * An event needs a start, and an end that does not come before it.
   */
  public boolean isValid() {
    // An end equal to the start passes, and so does no end at all.
    return beginDate != null && (endDate == null || !endDate.before(beginDate));
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getLocation() {
    return location;
  }

  public String getStatus() {
    return status;
  }

  public String getAvailability() {
    return availability;
  }

  public Date getBeginDate() {
    return beginDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public RecurrenceRule getRecurrenceRule() {
    return recurrenceRule;
  }
}

/*
 * Reads a recurrence object from an ad's calendar action into plain fields, under getter names
 * that differ from the JSON keys. Dates go through CalendarEvent.parseDate, so they take the same
 * epoch and ISO 8601 forms as the event's start and end. Every part is optional and stays null
 * when absent.
 */
package com.nornera.android.ads.private_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a calendar event repeats: frequency (daily, weekly, monthly, yearly), interval, expires,
 * daysInWeek (0 = Sunday), daysInMonth, daysInYear, monthsInYear and exceptionDates.
 */
public class RecurrenceRule {

  private String frequency;
  private Date until;
  private Integer interval;
  private List<Integer> byDay;
  private List<Integer> byMonthDay;
  private List<Integer> byYearDay;
  private List<Integer> byMonth;
  private List<Date> exdates;

  static RecurrenceRule fromJson(JSONObject json) throws JSONException {
    RecurrenceRule rule = new RecurrenceRule();
    // Kept as the raw string; it is not checked against daily, weekly, monthly or yearly.
    rule.frequency = json.has("frequency") && !json.isNull("frequency") ? json.getString("frequency") : null;
    // A bad expiry string raises IllegalArgumentException from parseDate, not JSONException.
    rule.until = json.has("expires") && !json.isNull("expires") ? CalendarEvent.parseDate(json.get("expires")) : null;
    // getInt accepts numeric strings and truncates fractions, so 2.7 becomes 2.
    rule.interval = json.has("interval") && !json.isNull("interval") ? json.getInt("interval") : null;
    // optJSONArray yields null both for a missing key and for a value that is not an array, so
    // either case leaves the list null.
    rule.byDay = ints(json.optJSONArray("daysInWeek"));
    rule.byMonthDay = ints(json.optJSONArray("daysInMonth"));
    rule.byYearDay = ints(json.optJSONArray("daysInYear"));
    rule.byMonth = ints(json.optJSONArray("monthsInYear"));
    // Here a present key whose value is not an array gives an empty list, because parseDates turns
    // a null array into one; only an absent key gives null.
    rule.exdates = json.has("exceptionDates") ? CalendarEvent.parseDates(json.optJSONArray("exceptionDates")) : null;
    return rule;
  }

  private static List<Integer> ints(JSONArray array) throws JSONException {
    if (array == null) {
      return null;
    }
    List<Integer> values = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) {
      // A non-numeric element throws JSONException, which CalendarEvent.fromParams rethrows as
      // IllegalArgumentException.
      values.add(array.getInt(i));
    }
    return values;
  }

  public String getFrequency() {
    return frequency;
  }

  public Date getUntil() {
    return until;
  }

  public Integer getInterval() {
    return interval;
  }

  public List<Integer> getByDay() {
    return byDay;
  }

  public List<Integer> getByMonthDay() {
    return byMonthDay;
  }

  public List<Integer> getByYearDay() {
    return byYearDay;
  }

  public List<Integer> getByMonth() {
    return byMonth;
  }

  public Collection<Date> getExdates() {
    return exdates;
  }
}

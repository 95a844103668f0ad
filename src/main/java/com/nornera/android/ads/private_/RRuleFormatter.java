/*
 * Converts a RecurrenceRule into an RFC 5545 RRULE string. Parts are written in a fixed order as
 * "NAME=value;", and any part whose value is absent is skipped. Day-of-week, month-day and
 * year-day inputs are remapped from the rule's own numbering to RRULE values, while months are
 * written unchanged.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.core.util.date.RFC5545DateFormatter;

import java.util.Date;
import java.util.List;

public final class RRuleFormatter
{
    /**
     * Without a recognised frequency, the whole rule is null. For example, weekly with interval 2
     * and byDay [1,3] gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE,;".
     */
    public static String toRRule(RecurrenceRule rule)
    {
        String freq = formatFrequency(rule.getFrequency());
        if(freq == null)
            return null;
        StringBuilder builder = new StringBuilder();
        appendPart(builder, "FREQ", freq);
        appendPart(builder, "UNTIL", formatUntil(rule.getUntil()));
        appendPart(builder, "INTERVAL", rule.getInterval());
        appendPart(builder, "BYDAY", formatByDay(rule.getByDay()));
        appendPart(builder, "BYMONTHYDAY", formatByMonthDay(rule.getByMonthDay()));
        appendPart(builder, "BYYEARDAY", formatByYearDay(rule.getByYearDay()));
        appendPart(builder, "BYMONTH", formatByMonth(rule.getByMonth()));
        return builder.toString();
    }

    /**
     * Only exact lowercase names are accepted, so "Daily" or "hourly" give null.
     */
    private static String formatFrequency(String freq)
    {
        String formattedFreq = null;
        if(freq != null)
        {
            switch(freq)
            {
                case "daily":
                    formattedFreq = "DAILY";
                    break;
                case "weekly":
                    formattedFreq = "WEEKLY";
                    break;
                case "monthly":
                    formattedFreq = "MONTHLY";
                    break;
                case "yearly":
                    formattedFreq = "YEARLY";
                    break;
                default:
                    break;
            }
        }
        return formattedFreq;
    }

    private static String formatUntil(Date until)
    {
        return until == null ? null : RFC5545DateFormatter.formatDateTime(until);
    }

    private static String formatByDay(List<Integer> byDay)
    {
        String formatted = null;
        if(byDay != null && !byDay.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for(int day : byDay)
                builder.append(dayCode(day)).append(",");
            formatted = builder.toString();
        }
        return formatted;
    }

    // Days are numbered from 0 (Sunday) to 6 (Saturday)
    private static String dayCode(int day)
    {
        String code = null;
        switch(day)
        {
            case 0:
                code = "SU";
                break;
            case 1:
                code = "MO";
                break;
            case 2:
                code = "TU";
                break;
            case 3:
                code = "WE";
                break;
            case 4:
                code = "TH";
                break;
            case 5:
                code = "FR";
                break;
            case 6:
                code = "SA";
                break;
        }
        return code;
    }

    private static String formatByMonthDay(List<Integer> byMonthDay)
    {
        String formatted = null;
        if(byMonthDay != null && !byMonthDay.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for(int day : byMonthDay)
                builder.append(adjustMonthDay(day)).append(",");
            formatted = builder.toString();
        }
        return formatted;
    }

    /**
     * Positive days pass through unchanged, while zero and negative days move one step further
     * back: 0 becomes -1 and -1 becomes -2.
     */
    private static int adjustMonthDay(int monthDay)
    {
        if(monthDay <= 0)
            monthDay = monthDay - 1;
        return monthDay;
    }

    private static String formatByYearDay(List<Integer> byYearDay)
    {
        String formatted = null;
        if(byYearDay != null && !byYearDay.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for(int day : byYearDay)
                builder.append(adjustYearDay(day)).append(",");
            formatted = builder.toString();
        }
        return formatted;
    }

    /**
     * Traced values: 1..59 unchanged, 60 becomes 61, 365 becomes 366, 0 becomes -1, -304 becomes
     * -305, and -305 becomes -307.
     */
    private static int adjustYearDay(int yearDay)
    {
        if(yearDay <= 0)
        {
            if(yearDay <= -305)
                yearDay = yearDay - 2;
            else
                yearDay = yearDay - 1;
        } else if(yearDay >= 60)
        {
            yearDay = yearDay + 1;
        }
        return yearDay;
    }

    private static String formatByMonth(List<Integer> byMonth)
    {
        String formatted = null;
        if(byMonth != null && !byMonth.isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for(int month : byMonth)
                builder.append(month).append(",");
            formatted = builder.toString();
        }
        return formatted;
    }

    /**
     * The value is appended with its string form, so Integers and Strings both work. Only a null
     * value skips the part.
     */
    private static StringBuilder appendPart(StringBuilder b, String name, Object value)
    {
        if(value != null)
            return b.append(name).append("=").append(value).append(";");
        return b;
    }
}

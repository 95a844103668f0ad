/*
 * Turns a recurrence rule's exception dates into the comma-separated RFC 5545 date-time list used
 * for a calendar event's EXDATE.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.core.util.date.RFC5545DateFormatter;

import java.util.Date;

public class ExdateFormatter
{
    public static String formatExdates(RecurrenceRule recurrenceRule)
    {
        String exDates = null;
        // A null or empty list gives null rather than an empty string.
        if(recurrenceRule.getExdates() != null && !recurrenceRule.getExdates().isEmpty())
        {
            StringBuilder builder = new StringBuilder();
            for(Date ex : recurrenceRule.getExdates())
            {
                // Each date is followed by a comma, so two dates give "d1,d2," with a trailing
                // separator.
                builder.append(RFC5545DateFormatter.formatDateTime(ex)).append(",");
            }
            exDates = builder.toString();
        }
        return exDates;
    }
}

/*
 * Builds an Android calendar "insert event" intent and copies onto it each field of a
 * CalendarEvent that is set, converting availability and recurrence into calendar-provider values.
 */
package com.nornera.android.ads.private_;

import android.annotation.TargetApi;
import android.content.Intent;
import android.provider.CalendarContract;

public final class CalendarIntentFactory
{
    /**
     * CalendarContract exists only from API 14, hence the target annotation.
     */
    @TargetApi(14)
    public static Intent createCalendarIntent(CalendarEvent event)
    {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // NEW_TASK is needed because CustomActionHandler starts this intent from a plain Context
        // that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null event still yields a bare insert intent that opens an empty editor.
        if(event != null)
        {
            // The begin date is read without a null check, so callers must supply an event whose
            // begin date is set.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getBeginDate().getTime());
            if(event.getEndDate() != null)
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
            if(event.getTitle() != null)
                intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
            if(event.getDescription() != null)
                intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
            if(event.getLocation() != null)
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            if(event.getStatus() != null)
                intent.putExtra(CalendarContract.Events.STATUS, event.getStatus());
            if(event.getAvailability() != null)
                intent.putExtra(CalendarContract.Events.AVAILABILITY,
                                event.getAvailability().equals("opaque") ? 0 : 1);
            if(event.getRecurrenceRule() != null)
            {
                // Either formatter may return null, for example for an unknown frequency or no
                // exdates, and the null is then put as the extra's value.
                String rRule = RRuleFormatter.toRRule(event.getRecurrenceRule());
                intent.putExtra(CalendarContract.Events.RRULE, rRule);
                String exDates = ExdateFormatter.formatExdates(event.getRecurrenceRule());
                intent.putExtra(CalendarContract.Events.EXDATE, exDates);
            }
        }
        return intent;
    }
}

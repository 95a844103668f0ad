package com.mobile.bizo.tattoolibrary;

import java.util.Calendar;
import java.util.Comparator;

// Orders calendars by date (year, month, day of month), ignoring the time of day
final class CalendarComparator implements Comparator {

	@Override
	public final int compare(Object obj1, Object obj2) {
		return compareDates((Calendar) obj1, (Calendar) obj2);
	}

	/**
	 * Compares year, then month, then day. The sign of the result gives the order. Differences
	 * stay small, so the subtraction cannot overflow.
	 */
	public static int compareDates(Calendar obj1, Calendar obj2) {
		if (obj1.get(Calendar.YEAR) != obj2.get(Calendar.YEAR)) {
			return obj1.get(Calendar.YEAR) - obj2.get(Calendar.YEAR);
		}
		if (obj1.get(Calendar.MONTH) != obj2.get(Calendar.MONTH)) {
			return obj1.get(Calendar.MONTH) - obj2.get(Calendar.MONTH);
		}
		return obj1.get(Calendar.DAY_OF_MONTH) - obj2.get(Calendar.DAY_OF_MONTH);
	}
}

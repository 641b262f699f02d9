/*
 * Computes calendar fields for the current moment and the epoch-millisecond start of the local
 * day, week and month. getTodayLongValue finds local midnight from the UTC day and the zone
 * offset. The week and month values step back whole days from that midnight.
 */
package com.lanriro.ixnezo.simplelinechart;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class Util {
	public static int getTodayDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int getTodayMonth() {
		// Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getTodayYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}
	
	public static int getDayofWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getGMTOffset() {
		Calendar now = Calendar.getInstance();
		TimeZone zn = now.getTimeZone();
		zn.useDaylightTime();;

		return zn.getOffset(now.getTimeInMillis());
		
	}
	
	public static long getTodayLongValue() {
		long now = System.currentTimeMillis();
		// Milliseconds elapsed since the last UTC midnight.
		long extra = now % DateUtils.DAY_IN_MILLIS;
		int timezone = getGMTOffset();
		// Local time of day is the offset plus extra: past 24 h the local date is the next UTC
		// day, and below zero it is the previous one. Example: an offset of +2 h with extra at 23
		// h gives 25 h, so the result is now − 23 h − 2 h + 24 h, which is 22:00 UTC, the local
		// midnight.
		return timezone >= 0 ? timezone + extra >= DateUtils.DAY_IN_MILLIS ? now - extra - getGMTOffset() + DateUtils.DAY_IN_MILLIS : now - extra - getGMTOffset() : timezone + extra >= 0L ? now - extra - getGMTOffset() : now - extra - getGMTOffset() - DateUtils.DAY_IN_MILLIS;
	}
	
	public static long getWeekLongValue() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());		
		// days since Monday (Sunday counts as 6)
		int weekDifferent = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		
		// Example: Wednesday is DAY_OF_WEEK 4, and (4 + 5) % 7 = 2, so the result is two days
		// before today's local midnight.
		return getTodayLongValue() - weekDifferent * DateUtils.DAY_IN_MILLIS;
	}

	public static long getMonthLongValue() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());		
		// The 1st of the month gives 0, so the result is today's midnight itself.
		int dateDifferent = (cal.get(Calendar.DAY_OF_MONTH) - 1);
		
		return getTodayLongValue() - dateDifferent * DateUtils.DAY_IN_MILLIS;
	}	
}

package com.lanriro.ixnezo.calendar;

import com.lanriro.ixnezo.string.StringFormat;

import java.text.DateFormatSymbols;

/**
 * Date parts for the log: "-MM" and "-dd" follow the year, and the short weekday name.
 */
public class CalendarTools {

	/**
	 * @param month Calendar.MONTH, 0-based
	 */
	public static String getMonth(int month) {
		// Calendar months start at 0, so January (0) is shown as month 1.
		return "-" + StringFormat.timeFormat(month + 1);
	}

	public static String getDate(int date) {
		return "-" + StringFormat.timeFormat(date);
	}

	/**
	 * @param day Calendar.DAY_OF_WEEK, 1 (Sunday) to 7
	 */
	public static String getWeekDay(int day) {
		// The array has an empty entry at index 0 so that 1 to 7 match Calendar; 0 gives an empty
		// name and 8 throws.
		return new DateFormatSymbols().getShortWeekdays()[day];
	}
}

/*
 * Builds clock-style text: zero-padded hh:mm:ss, the time between two times of day, and
 * android.resource URIs.
 */
package com.lanriro.ixnezo.string;

public class StringFormat {
	private static final char zero = '0';
	private static final char colon = ':';
	private static final char splash = '/';
	private static final String androidResourcePath = "android.resource://";
	
	/**
	 * Any field below 10 gets a leading zero, so 5, 7, 30 give "05:07:30".
	 */
	public static String timeFormat(int hour, int min, int sec) {
		String result = "";
		if(hour < 10) {
			result += zero;
		}
		result += String.valueOf(hour);
		
		result += colon;
		
		if(min < 10) {
			result += zero;
		}
		result += String.valueOf(min);
		
		result += colon;
		
		if(sec < 10) {
			result += zero;
		}		
		result += String.valueOf(sec);
		
		return result;
	}
	
	public static String timeFormat(int time) {
		return ((time < 10) ? zero + String.valueOf(time) : String.valueOf(time));
	}

	/**
	 * Subtracts field by field, borrowing 60 from the next larger unit, and expects the final time
	 * to be no earlier than the start. Example: from 01:00:50 to 02:00:10, seconds −40 become 20,
	 * minutes go 0 → −1 → 59 and hours go 1 → 0, giving "00:59:20".
	 */
	public static String timeLeftFormat(int startHour, int startMin, int startSec, int finalHour, int finalMin, int finalSec) {
		int resultantHour = finalHour - startHour;
		int resultantMin = finalMin - startMin;
		if (resultantMin < 0) {
			resultantMin += 60;
			resultantHour--;
		}
		int resultantSec = finalSec - startSec;
		if (resultantSec < 0) {
			resultantSec += 60;
			resultantMin--;
			// borrowing a minute may leave the minutes negative
			if (resultantMin < 0) {
				resultantMin += 60;
				resultantHour--;
			}
		}
		
		return timeFormat(resultantHour, resultantMin, resultantSec);
	}
	
	public static String androidResourcesPath(String packageName, int resourceName) {
		return androidResourcePath + packageName + splash + resourceName;
	}
}

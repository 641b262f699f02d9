/*
 * Packs a time in milliseconds and a level into the ContentValues that BatteryLevelProvider.insert
 * stores as one row.
 */
package com.lanriro.ixnezo.database;

import android.content.ContentValues;

/**
 * Builds the rows stored through {@link BatteryLevelProvider}.
 */
public class DataNode {

	public static ContentValues getBatteryLevelTrackingNode(long time, int level) {
		ContentValues cv = new ContentValues();
		cv.put(BatteryLevelProvider.TIME, time);
		cv.put(BatteryLevelProvider.LEVEL, level);
		return cv;
	}
}

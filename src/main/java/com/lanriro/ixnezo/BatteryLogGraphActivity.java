package com.lanriro.ixnezo;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lanriro.ixnezo.database.BatteryLevelProvider;
import com.lanriro.ixnezo.simplelinechart.SimpleBase;
import com.lanriro.ixnezo.simplelinechart.SimpleLine;
import com.lanriro.ixnezo.simplelinechart.SimpleLineChart;
import com.lanriro.ixnezo.simplelinechart.TimeValue;

/**
 * The battery log: the levels the background service stored over the last day, as a line chart.
 */
public class BatteryLogGraphActivity extends Activity {

	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final long HOUR = 60 * 60 * 1000L;

	/** the shown log, between onResume and onPause */
	private static BatteryLogGraphActivity shown;

	private SimpleLineChart chart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The chart is as wide as the screen and two thirds as tall: a 2400 px tall screen gives
		// 1600.
		chart = new SimpleLineChart(this, getString(R.string.GRAPH_X_UNIT), getString(R.string.GRAPH_Y_UNIT),
				metrics.widthPixels, metrics.heightPixels * 2 / 3, "", 100, DAY, HOUR);
		// no title (the tab has it); the base's legend names the time window
		chart.setBase(new SimpleBase(Color.LTGRAY, getString(R.string.GRAPH_BASE)));
		setContentView(chart);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets refreshLogGraph reach this instance only while it is visible.
		shown = this;
		loadLog();
	}

	@Override
	public void onPause() {
		// Cleared only if still this instance, so a newer one that resumed first stays reachable.
		if (shown == this) {
			shown = null;
		}
		super.onPause();
	}

	/**
	 * Redraws the shown log with the stored rows; any thread may call it.
	 */
	public static void refreshLogGraph() {
		// Read once, because onPause may clear the field between the check and the post.
		final BatteryLogGraphActivity activity = shown;
		if (activity != null) {
			// Loading changes the chart view, so it runs on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.loadLog();
				}
			});
		}
	}

	private void loadLog() {
		// Only rows from the last DAY, oldest first by TIME.
		long start = System.currentTimeMillis() - DAY;
		SimpleLine line = null;
		Cursor cursor = getContentResolver().query(BatteryLevelProvider.CONTENT_URI,
				new String[]{BatteryLevelProvider.TIME, BatteryLevelProvider.LEVEL},
				BatteryLevelProvider.TIME + " >= ?", new String[]{String.valueOf(start)}, BatteryLevelProvider.TIME);
		while (cursor.moveToNext()) {
			TimeValue value = new TimeValue(cursor.getLong(0), cursor.getInt(1));
			// The first row creates the line; with no rows no line is added.
			if (line == null) {
				line = new SimpleLine(Color.GREEN, getString(R.string.chart_legend_battery_state), value);
			} else {
				line.addTimeValue(value);
			}
		}
		cursor.close();
		if (line != null) {
			chart.addLines(line);
		}
		chart.setCurrentValue(start);
		chart.invalidate();
	}
}

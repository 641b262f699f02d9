/*
 * Measures the pixel height or width of a string's glyphs for a given Paint through getTextBounds;
 * each call fills a fresh Rect, so calls share no state.
 */
package com.lanriro.ixnezo.text;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextMeasureTools {
	
	private static String TAG = "TextMeasureTools";
	/**
	 * Fixed sample measured by getHeight(Paint), giving a height that does not depend on caller
	 * text.
	 */
	private static final String msg = "glL1y";
	 
	
	/**
	 * retrieves 'text' height
	 */
	public static int getHeight(String msg, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(msg, 0, msg.length(), bounds);
		return bounds.height();
	}
	
	
	/**
	 * retrieves default string height
	 */
	public static int getHeight(Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(msg, 0, msg.length(), bounds);
		return bounds.height();
	}
	
	
	/**
	 * retrieves 'text' width
	 */
	public static int getWidth(String msg, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(msg, 0, msg.length(), bounds);
		return bounds.width();
	}
	
	
}

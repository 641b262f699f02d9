/*
 * Picks a bar height in pixels from the default display's current pixel height and the Activity's
 * orientation, choosing one of the three constants below. Both methods apply the same thresholds
 * to the same metrics.
 */
package com.lanriro.ixnezo.window;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class WindowParamsManager {
	private static final int statusBarHeightHDPI = 38;
	private static final int statusBarHeightMDPI = 25;
	private static final int statusBarHeightLDPI = 20;
	
	public static int getStatusBarHeight(Activity parent){
		DisplayMetrics metrics = new DisplayMetrics();
    	parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// heightPixels follows the current orientation, so landscape uses lower cutoffs (480 and
    	// 320) than portrait (800 and 480); for example, a display 480 pixels high gives 38 in
    	// landscape but 25 in portrait.
    	int heightPixels = metrics.heightPixels;
    	
    	int barHeight = 0;
    	
    	//if landscape
    	if(parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    		if(heightPixels >= 480) barHeight = statusBarHeightHDPI;
    		else if (heightPixels >= 320) barHeight = statusBarHeightMDPI;
    		else barHeight = statusBarHeightLDPI;
    	//if portret
    	else 
    		if(heightPixels >= 800) barHeight = statusBarHeightHDPI;
    		else if (heightPixels >= 480) barHeight = statusBarHeightMDPI;
    		else barHeight = statusBarHeightLDPI;
      	
    	return barHeight;
	}
	
	public static int getTitleBarHeight(Activity parent){
		DisplayMetrics metrics = new DisplayMetrics();
    	parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int heightPixels = metrics.heightPixels;
    	
    	int barHeight = 0;
    	
    	//if landscape
    	if(parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    		if(heightPixels >= 480) barHeight = statusBarHeightHDPI;
    		else if (heightPixels >= 320) barHeight = statusBarHeightMDPI;
    		else barHeight = statusBarHeightLDPI;
    	//if portret
    	else 
    		if(heightPixels >= 800) barHeight = statusBarHeightHDPI;
    		else if (heightPixels >= 480) barHeight = statusBarHeightMDPI;
    		else barHeight = statusBarHeightLDPI;
      	
    	return barHeight;
	}
	
}

/*
 * Writes debug-level log lines about native heap use and Java runtime memory, each gated by the
 * static flag read through getEnabled. logHeap turns byte counts into megabytes with two fixed
 * decimals and tags each line with the caller's class name; regularLogHeap repeats that call on a
 * background Timer thread.
 */
package com.lanriro.ixnezo.log;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Logger manages log information and is also the interface of the logging
 * mechanism to the outside world.
 */
public class Logger {

	/**
	 * Starts false, so every Log.d call in logHeap is skipped until this flag becomes true.
	 */
	private static boolean isEnabled = false;

	private static int MEMORY_BUFFER_LIMIT_FOR_RESTART = 16 * 1024 * 1024;
    
    /* ***** ***** ***** ***** MEMORY ***** ***** ***** ***** */
	
	public static void logHeap(Class caller) {
		// Byte counts are divided by 1048576 (1024 * 1024) to give megabytes, e.g. 3145728 bytes
		// becomes 3.0 and prints as 3.00.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / 	new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		if (Logger.getEnabled()) Log.d(caller.getName(), "debug. =================================");
		if (Logger.getEnabled()) Log.d(caller.getName(), "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + caller.getName().replaceAll("com.myapp.android.", "") + "]");
		if (Logger.getEnabled()) Log.d(caller.getName(), "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576.0)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576.0))+ "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576.0)) +"MB free)");
	}
	
	public static boolean getEnabled() {
		return isEnabled;
    }
	
    /* ***** ***** ***** ***** REGULAR LOGGING HEAP ***** ***** ***** ***** */
	
	public static void regularLogHeap() {
		TimerTask			mTask		= new TimerTask()	{
													  		public void run () {
																Logger.logHeap(Logger.class);
													  		}
														};
		Timer mTimer		= new Timer();
		// Each call creates a new Timer with its own thread; the task runs at once (delay 0) and
		// then every 15000 ms.
		mTimer.schedule(mTask,0,15000);
	}
}

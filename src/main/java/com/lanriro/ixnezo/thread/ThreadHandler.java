package com.lanriro.ixnezo.thread;

import android.util.Log;

import com.lanriro.ixnezo.log.Logger;

public class ThreadHandler {

	static final String TAG = "ThreadHandler";
	
	//Sleeps for a specified time
	public static void pause(int time){
		try {
			Thread.sleep(time);
			} catch (InterruptedException e) {
        	//logs the interruption when logging is enabled
			if(Logger.getEnabled()) Log.e(TAG, e.toString());
			Thread.currentThread().interrupt();
			}
	}
	
}

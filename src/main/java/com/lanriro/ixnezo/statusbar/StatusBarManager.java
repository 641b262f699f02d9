/*
 * Posts and cancels status-bar notifications keyed by an integer ID. setNotificationBar builds
 * each notification with an optional sound, vibration pattern and LED, posts it and then appends
 * the ID to the static stack. removeFromNotificationBar cancels a notification and drops one
 * matching entry from stack. isRegistered checks whether an ID was posted and not yet removed
 * through this class.
 */
package com.lanriro.ixnezo.statusbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class StatusBarManager {
	static final int LEDFlashFrequency = 300;
	static final int LEDFlashLifeTime = 1000;
	static final String CHANNEL_ID = "battery_notifications";
	private static ArrayList<Integer> stack;

	public static boolean isRegistered(int activityID){
		if (stack != null) {
			Iterator<Integer> iterator = stack.iterator();			
			while (iterator.hasNext()) {
				// next() returns an Integer that is unboxed for this comparison, so values are
				// compared, not references.
				if (iterator.next() == activityID) {
					return true;
				}
			}
		}		
		return false;
	}
	
	/**
	 * A repeated activityID replaces the earlier notification with that ID, yet the ID is still
	 * appended to stack again.
	 */
	public static void setNotificationBar(Context context, int activityID, int icon, Class<?> activityClass, String title, String content, String tickerText, Uri sound, long[] vibrateFrequency, int LEDcolor) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Intent notificationIntent = new Intent(context, activityClass);		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // notification channels exist since API 26
			// The title doubles as the channel name, and every notification from this class uses
			// the same CHANNEL_ID.
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(icon).setTicker(tickerText)
                .setWhen(when).setContentTitle(title).setContentText(content).setContentIntent(contentIntent).build();
        if (sound != null) notification.sound = sound;
        if (vibrateFrequency != null) notification.vibrate = vibrateFrequency;
        // A colour of 0 means no light; any other colour turns the LED on for 300 ms and off for
        // 1000 ms in each cycle.
        if (LEDcolor != 0) {
        	notification.ledARGB	= LEDcolor;
        	notification.ledOnMS 	= LEDFlashFrequency;
        	notification.ledOffMS 	= LEDFlashLifeTime;
	        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        
        mNotificationManager.notify(activityID, notification);
        
        if (stack == null) {
			stack = new ArrayList<Integer>();
		}
        stack.add(new Integer(activityID));
	}
	
	public static void removeFromNotificationBar(Context context, int activityID) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(activityID);
        if (stack != null) {
			// Boxing to Integer selects remove(Object), which drops the first equal entry; a plain
			// int would be taken as a list index.
			stack.remove(new Integer(activityID));
		}
	}
}

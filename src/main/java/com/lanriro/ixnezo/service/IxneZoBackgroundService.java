/*
 * Runs as a started Service that follows battery changes and logs the battery level. The first
 * start command registers a receiver for ACTION_BATTERY_CHANGED and a Timer that inserts the
 * current level into BatteryLevelProvider every 10 minutes. Later commands reuse both. Each
 * broadcast replaces the static BatteryStatus and starts NotificationService; other code reads the
 * status and the warned flag through static accessors. onCreate resets the statuses to defaults,
 * and onDestroy unregisters the receiver and cancels the timer.
 */
package com.lanriro.ixnezo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.lanriro.ixnezo.BatteryLogGraphActivity;
import com.lanriro.ixnezo.calendar.CalendarTools;
import com.lanriro.ixnezo.database.BatteryLevelProvider;
import com.lanriro.ixnezo.database.DataNode;
import com.lanriro.ixnezo.log.Logger;
import com.lanriro.ixnezo.node.BatteryStatus;
import com.lanriro.ixnezo.string.StringFormat;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main background service of the application
 * 
 */
public class IxneZoBackgroundService extends Service {
	
	private final String TAG = IxneZoBackgroundService.class.getSimpleName();
	
	public static final String ACTION_NAME = "com.lanriro.ixnezo.service." + IxneZoBackgroundService.class.getSimpleName();
	
	//Intent Battery Status Tokens Start
	public static final String TOKEN_LEVEL = "level";
	public static final String TOKEN_VOLTAGE = "voltage";
	public static final String TOKEN_STATUS = "status";
	public static final String TOKEN_PLUGGED = "plugged";
	public static final String TOKEN_HEALTH = "health";
	public static final String TOKEN_TEMPERATURE = "temperature";
	//Intent Battery Status Tokens End
	
	private final int DEFAULT_BATTERY_LEVEL = -1;
	private final int DEFAULT_BATTERY_VOLTAGE = 0;
	private final int DEFAULT_BATTERY_STATUS = BatteryManager.BATTERY_STATUS_DISCHARGING;
	private final int DEFAULT_BATTERY_PLUGGED = 0;
	private final int DEFAULT_BATTERY_HEALTH = BatteryManager.BATTERY_HEALTH_GOOD;
	private final float DEFAULT_BATTERY_TEMPERATURE = 0;
	
	/**
	 * Static, so other components read the latest values through static getters without binding;
	 * they outlive a service instance until the next onCreate resets them.
	 */
	private static BatteryStatus batteryStatus;
	private static BatteryStatus prevBatteryStatus;
	
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Wall-clock milliseconds of the last start command or the last logged row, whichever came
	 * later.
	 */
	private static long lastUpdateTime;

	/**
	 * Reset to false in each onCreate; otherwise changed only through setWarned.
	 */
	private static boolean isWarned;
	
	private static final long updatePeriod = 10*60*1000;  //10 * 60 * 1000 (millisecond) <---> 10 minutes

	private Timer timer;

	private TimerTask task;
	
	private static final String SUFFIX_SOUND_CHARGING_STARTED = "_charging_started";
	private static final String SUFFIX_SOUND_CHARGING_FINISH = "_charging_completed";
	private static final String SUFFIX_SOUND_RUNNING_LOW_IN_BATTERY = "_running_low_in_battery";
	
	/**
	 * Resetting the statuses to defaults makes logging wait for the first broadcast after each
	 * creation.
	 */
	@Override
	public void onCreate() {
		
		initBatteryStatus();
		setWarned(false);
		
	}
	
	private class SimpleBatteryStatusReceiver extends BroadcastReceiver {
		
		/**
		 * Built once per receiver and reused for every broadcast.
		 */
		final Intent notificationIntent;
		
		public SimpleBatteryStatusReceiver(){
			notificationIntent = new Intent(IxneZoBackgroundService.this, NotificationService.class);
		}
		
		//Called when a broadcast is received if the intent filter matches
		@Override
		public void onReceive(Context context, Intent intent) {
			
			//States that the intent should be an ACTION_BATTERY_CHANGED - most likely never false
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				
				try {
				
					//Extract battery info sent by the system:
					int batteryLevel = intent.getIntExtra(TOKEN_LEVEL, 0);
					int batteryStatus = intent.getIntExtra(TOKEN_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
					//A "full" status below 100% is reported as charging
					if(BatteryManager.BATTERY_STATUS_FULL == batteryStatus && 100 != batteryLevel) {
						batteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;
					}
					
					int batteryVoltage = intent.getIntExtra(TOKEN_VOLTAGE, DEFAULT_BATTERY_VOLTAGE);
					// The raw integer is widened to float without scaling, so a reported 315 is
					// stored as 315.0.
					float batteryTemperature = Float.valueOf(intent.getIntExtra(TOKEN_TEMPERATURE, DEFAULT_BATTERY_VOLTAGE));
					int batteryPlugged = intent.getIntExtra(TOKEN_PLUGGED, DEFAULT_BATTERY_PLUGGED);
					int batteryHealth = intent.getIntExtra(TOKEN_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
					
					// Writes the static field, not the local of the same name; the new object
					// replaces the old one, so holders of the earlier reference keep the earlier
					// values.
					IxneZoBackgroundService.batteryStatus = new BatteryStatus(batteryLevel, batteryVoltage, batteryStatus, batteryPlugged, batteryHealth, batteryTemperature);
					
					if(Logger.getEnabled()) Log.v(TAG, "=============================");
					if(Logger.getEnabled()) Log.v(TAG, "Battery Level: " + batteryLevel);
					if(Logger.getEnabled()) Log.v(TAG, "Battery Voltage: " + batteryVoltage);
					if(Logger.getEnabled()) Log.v(TAG, "Battery Temperature: " + batteryTemperature);
					if(Logger.getEnabled()) Log.v(TAG, "Battery Status: " + batteryStatus);
					if(Logger.getEnabled()) Log.v(TAG, "Battery Plugged: " + batteryPlugged);
					if(Logger.getEnabled()) Log.v(TAG, "Battery Health: " + batteryHealth);
					
					//Start notification service to decide if sounds or notification should be handled.					
					startService(notificationIntent);
					
				} catch (Exception e) {
					// Logged and swallowed, so one bad broadcast does not stop later ones from
					// being handled.
					Log.e(TAG, e.toString());
				}

			}
			
		}
		
	}

	//creating timer task
	private class LogBatteryLevelTask extends TimerTask {

		@Override
		public void run() {
			
			// Runs on the Timer's own thread, not the main thread.
			logBatteryLevel();
			
		}
		
	}
	
	/*
	 * onStartCommand First time method is called after startService() call or
	 * any next call of this method since startService() invocation
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			super.onStartCommand(intent, flags, startId);
			handleCommand(intent);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent; handleCommand does not read the intent.
		return Service.START_STICKY;
	}
	
	/**
	 * Destroy method sometimes is called as well, but don't rely on that 
	 * 1. Unregister Broadcast receiver
	 * 2. De-reference resources
	 */
	@Override
	public void onDestroy() {
		
		try {
			// The receiver is null when no start command ran, since only handleCommand registers
			// it.
			if(null != broadcastReceiver) this.unregisterReceiver(broadcastReceiver);
			deReferenceResources();
			super.onDestroy();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
			
	}

	/**
	 * Repeated start commands reuse the receiver and timer through their null checks; only the
	 * update time is refreshed each time.
	 */
	private void handleCommand(Intent intent) {
		
		registerReceiver();
		
		registerLogBatteryLevelTask();
		
		IxneZoBackgroundService.setLastUpdateTime(System.currentTimeMillis());
		
	}

	private void registerLogBatteryLevelTask() {
		
		if (null == task && null == timer) {

			task = new LogBatteryLevelTask();
			timer = new Timer();
			// Delay 0 runs the task at once, then about every updatePeriod after each run. If that
			// first run comes before any broadcast has set a level, it logs nothing and the first
			// row waits a full 10 minutes.
			timer.schedule(task, 0, updatePeriod);

		}
		
	}
	
	/**
	 * Drops the Broadcast receiver reference and stops the logging timer
	 */
	private void deReferenceResources() {
		
		broadcastReceiver = null;
		
		// A cancelled Timer cannot schedule again, so both references are cleared below to let
		// registerLogBatteryLevelTask build new ones.
		task.cancel();
		timer.purge();
		timer.cancel();

		task = null;
		timer = null;
			
	}

	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		//Not implemented yet
		return null;
	}
	
	private void initBatteryStatus() {
		
		batteryStatus = new BatteryStatus(DEFAULT_BATTERY_LEVEL, DEFAULT_BATTERY_VOLTAGE, DEFAULT_BATTERY_STATUS, DEFAULT_BATTERY_PLUGGED, DEFAULT_BATTERY_HEALTH, DEFAULT_BATTERY_TEMPERATURE);
		
		prevBatteryStatus = new BatteryStatus(DEFAULT_BATTERY_LEVEL, DEFAULT_BATTERY_VOLTAGE, DEFAULT_BATTERY_STATUS, DEFAULT_BATTERY_PLUGGED, DEFAULT_BATTERY_HEALTH, DEFAULT_BATTERY_TEMPERATURE);
		
	}
	
	private void registerReceiver() {
		
		if (null == broadcastReceiver) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			this.broadcastReceiver = new SimpleBatteryStatusReceiver();
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
			// right after registering instead of waiting for the next change.
			this.registerReceiver(broadcastReceiver, intentFilter);	
		}
		
	}
	
	/**
	 * Returns the shared object itself; its level stays -1 until the first broadcast arrives.
	 */
	public static BatteryStatus getBatteryStatus() {
		return batteryStatus;
	}
	
	public static void setLastUpdateTime(long lastUpdateTime) {
		IxneZoBackgroundService.lastUpdateTime = lastUpdateTime;
	}

	public static long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	public static long getUpdateperiod() {
		return updatePeriod;
	}
	
	public static String getSuffixSoundChargingStarted() {
		return SUFFIX_SOUND_CHARGING_STARTED;
	}

	public static String getSuffixSoundChargingFinish() {
		return SUFFIX_SOUND_CHARGING_FINISH;
	}

	public static String getSuffixSoundRunningLowInBattery() {
		return SUFFIX_SOUND_RUNNING_LOW_IN_BATTERY;
	}
	
	public static void setPrevBatteryStatus(BatteryStatus prevBatteryStatus) {
		IxneZoBackgroundService.prevBatteryStatus = prevBatteryStatus;
	}

	public static BatteryStatus getPrevBatteryStatus() {
		return prevBatteryStatus;
	}

	/**
	 * Each time when this method is called, Battery status table is added one new record
	 */
	private void logBatteryLevel() {
		//This is first time to call logBatteryLevel method, BatteryStatus is not ready yet, wait for broadcast receiver to get ready.
		if(IxneZoBackgroundService.getBatteryStatus().getBatteryLevel() != DEFAULT_BATTERY_LEVEL) {
			
			long dateTimeInMillsec = System.currentTimeMillis(); 
			// The row holds only the time and the current level; the calendar fields below feed
			// only the verbose log line.
			ContentValues cv = DataNode.getBatteryLevelTrackingNode(dateTimeInMillsec, IxneZoBackgroundService.getBatteryStatus().getBatteryLevel());
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dateTimeInMillsec);
			
			//Display date in calendar
			int date = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			int day = cal.get(Calendar.DAY_OF_WEEK);
			
			//Display time in calendar
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			
			if(Logger.getEnabled()) Log.v(TAG, "Log Battery Level: " + IxneZoBackgroundService.getBatteryStatus().getBatteryLevel() + "% at date " + year + CalendarTools.getMonth(month) + CalendarTools.getDate(date)  + "("+CalendarTools.getWeekDay(day)+") at time " + hour + StringFormat.timeFormat(minute));
			
			// Inserted through the content resolver, so the provider behind CONTENT_URI does the
			// storing.
			getApplicationContext().getContentResolver().insert(BatteryLevelProvider.CONTENT_URI, cv);
			
			//Set latest log time
			IxneZoBackgroundService.setLastUpdateTime(dateTimeInMillsec);
			
			// Called on the Timer thread after each insert.
			com.lanriro.ixnezo.BatteryLogGraphActivity.refreshLogGraph();
			
		}
		
		
	}

	public static void setWarned(boolean isWarned) {
		IxneZoBackgroundService.isWarned = isWarned;
	}

	public static boolean isWarned() {
		return isWarned;
	}
	
}

/*
 * Turns the raw integers of the battery broadcast into display text. Level, voltage and
 * temperature get their units, and the status, plugged and health codes map to string resources.
 * Temperature follows the unit chosen in the preferences, and a code outside the listed cases
 * shows the unknown label.
 */
package com.lanriro.ixnezo.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.lanriro.ixnezo.R;
import com.lanriro.ixnezo.number.NumberFormatTools;
import com.lanriro.ixnezo.preference.IxneZoPreferences;

/**
 * Texts for the values of the battery broadcast.
 */
public class BatteryUtils {

	public static String getBatteryLevel(int level) {
		return level + "%";
	}

	/**
	 * @param temperature in tenths of a degree Celsius, as the broadcast gives it
	 */
	public static String getBatteryTemperature(SharedPreferences settings, float temperature) {
		// The broadcast gives tenths of a degree: 312 gives 31.2 °C, or 31.2 × 9 / 5 + 32 = 88.16
		// when Fahrenheit is chosen, before formatting to one decimal.
		float celsius = temperature / 10;
		if (IxneZoPreferences.getTempUnit(settings) == IxneZoPreferences.TEMP_UNIT_F) {
			return NumberFormatTools.getDecimalNumber(celsius * 9 / 5 + 32, 1) + " °F";
		}
		return NumberFormatTools.getDecimalNumber(celsius, 1) + " °C";
	}

	public static String getBatteryVoltage(int voltage) {
		return voltage + " mV";
	}

	public static String getBatteryStatus(Context context, int status) {
		switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return context.getString(R.string.label_battery_charging);
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				return context.getString(R.string.label_battery_discharging);
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return context.getString(R.string.label_battery_not_charging);
			case BatteryManager.BATTERY_STATUS_FULL:
				return context.getString(R.string.label_battery_full);
			// BATTERY_STATUS_UNKNOWN and any other value fall here.
			default:
				return context.getString(R.string.label_unknown);
		}
	}

	public static String getBatteryPlugged(Context context, int plugged) {
		switch (plugged) {
			// 0 means no power source is connected, so the device is running on battery.
			case 0:
				return context.getString(R.string.MAIN_VALUE_UNPLUGGED);
			case BatteryManager.BATTERY_PLUGGED_AC:
				return context.getString(R.string.value_ac);
			case BatteryManager.BATTERY_PLUGGED_USB:
				return context.getString(R.string.value_usb);
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				return context.getString(R.string.value_wireless);
			default:
				return context.getString(R.string.label_unknown);
		}
	}

	public static String getBatteryHealth(Context context, int health) {
		switch (health) {
			case BatteryManager.BATTERY_HEALTH_GOOD:
				return context.getString(R.string.label_health_good);
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				return context.getString(R.string.label_health_overheat);
			case BatteryManager.BATTERY_HEALTH_DEAD:
				return context.getString(R.string.label_health_dead);
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				return context.getString(R.string.label_health_over_voltage);
			case BatteryManager.BATTERY_HEALTH_COLD:
				return context.getString(R.string.label_health_cold);
			// Codes without a case of their own, such as BATTERY_HEALTH_UNKNOWN or
			// BATTERY_HEALTH_UNSPECIFIED_FAILURE, show the unknown label.
			default:
				return context.getString(R.string.label_unknown);
		}
	}
}

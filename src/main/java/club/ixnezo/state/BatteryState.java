/*
 * Holds one snapshot of battery and device readings, filled through setters, plus lifetime minimum
 * and maximum values for voltage, temperature, health and display brightness. The extremes are
 * static and loaded from default shared preferences the first time an instance is built in the
 * process, so every instance sees and updates the same values. After the setters have stored a new
 * reading, calculateNewMinMax folds it into the extremes and commits the changed ones back to
 * preferences. Getters turn raw readings into percentages, Fahrenheit or a localized unknown label
 * for display.
 */
package club.ixnezo.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import club.ixnezo.R;
import club.ixnezo.utils.Util;

public class BatteryState {
	private static final String PREFS_KEY_BATTERY_VOLTAGE_MIN = "key_battery_voltage_min";
	private static final String PREFS_KEY_BATTERY_VOLTAGE_MAX = "key_battery_voltage_max";
	private static final String PREFS_KEY_BATTERY_TEMP_MIN = "key_battery_temp_min";
	private static final String PREFS_KEY_BATTERY_TEMP_MAX = "key_battery_temp_max";
	private static final String PREFS_KEY_BATTERY_HEALTH_MIN = "key_battery_health_min";
	private static final String PREFS_KEY_BATTERY_HEALTH_MAX = "key_battery_health_max";
	private static final String PREFS_KEY_DISPLAY_BRIGHTNESS_MIN = "key_display_brightness_min";
	private static final String PREFS_KEY_DISPLAY_BRIGHTNESS_MAX = "key_display_brightness_max";

	/**
	 * Guards loadMinMaxValues so preferences are read only once per process; later instances reuse
	 * the static values, which calculateNewMinMax keeps current.
	 */
	private static boolean isMinMaxLoaded;
	private static int batteryVoltageMin;
	private static int batteryVoltageMax;
	private static float batteryTempMin;
	private static float batteryTempMax;
	private static int batteryHealthMin;
	private static int batteryHealthMax;
	private static int displayBrightnessMin;
	private static int displayBrightnessMax;

	/**
	 * Localized unknown label, read once in the constructor and returned by getBatteryTechnology
	 * when no technology string is set.
	 */
	private final String UNKNOWN;

	private int chargingState;
	private int pluggedState;
	private int batteryLevel;
	private int batteryScale;
	private int batteryVoltage;
	private float batteryTemp;
	private int batteryHealth;
	private String batteryTechnology;
	private int displayBrightness;
	private boolean isDisplayBrightnessOnAuto;
	private int installedApps;
	private int runningTasks;
	private int runningServices;

	public BatteryState(Context ctx) {
		UNKNOWN = ctx.getResources().getString(R.string.label_unknown);
		loadMinMaxValues(ctx);
	}

	private void loadMinMaxValues(Context ctx) {
		if(!isMinMaxLoaded) {
			isMinMaxLoaded = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// -1 marks a numeric extreme with no reading yet, and health extremes start at
			// UNKNOWN; calculateNewMinMax replaces these with the first reading.
			batteryVoltageMin = prefs.getInt(PREFS_KEY_BATTERY_VOLTAGE_MIN, -1);
			batteryVoltageMax = prefs.getInt(PREFS_KEY_BATTERY_VOLTAGE_MAX, -1);
			batteryTempMin = prefs.getFloat(PREFS_KEY_BATTERY_TEMP_MIN, -1);
			batteryTempMax = prefs.getFloat(PREFS_KEY_BATTERY_TEMP_MAX, -1);
			batteryHealthMin = prefs.getInt(PREFS_KEY_BATTERY_HEALTH_MIN, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			batteryHealthMax = prefs.getInt(PREFS_KEY_BATTERY_HEALTH_MAX, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			displayBrightnessMin = prefs.getInt(PREFS_KEY_DISPLAY_BRIGHTNESS_MIN, -1);
			displayBrightnessMax = prefs.getInt(PREFS_KEY_DISPLAY_BRIGHTNESS_MAX, -1);
		}
	}

	/**
	 * Must run after the current readings are set, since it compares the instance fields against
	 * the static extremes. For voltage, temperature and brightness a -1 extreme is always
	 * replaced; otherwise the reading replaces the minimum only when lower and the maximum only
	 * when higher. All edits go into one editor and are committed together at the end.
	 */
	public void calculateNewMinMax(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		if(batteryVoltageMin == -1 || batteryVoltageMin > batteryVoltage) {
			editor.putInt(PREFS_KEY_BATTERY_VOLTAGE_MIN, batteryVoltage);
			batteryVoltageMin = batteryVoltage;
		}
		if(batteryVoltageMax == -1 || batteryVoltageMax < batteryVoltage) {
			editor.putInt(PREFS_KEY_BATTERY_VOLTAGE_MAX, batteryVoltage);
			batteryVoltageMax = batteryVoltage;
		}
		if(batteryTempMin == -1 || batteryTempMin > batteryTemp) {
			editor.putFloat(PREFS_KEY_BATTERY_TEMP_MIN, batteryTemp);
			batteryTempMin = batteryTemp;
		}
		if(batteryTempMax == -1 || batteryTempMax < batteryTemp) {
			editor.putFloat(PREFS_KEY_BATTERY_TEMP_MAX, batteryTemp);
			batteryTempMax = batteryTemp;
		}

		// The worst health seen is kept, ranked from worst to best:
		// DEAD, OVER_VOLTAGE, OVERHEAT, COLD, UNSPECIFIED_FAILURE, GOOD.
		// A stored UNKNOWN is always replaced; DEAD is never replaced.
		if(batteryHealthMin == BatteryManager.BATTERY_HEALTH_DEAD) {
			// do nothing
		} else if(batteryHealthMin == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
			// From UNKNOWN the first reading becomes the minimum, whatever it is, even UNKNOWN
			// again.
			editor.putInt(PREFS_KEY_BATTERY_HEALTH_MIN, batteryHealth);
			batteryHealthMin = batteryHealth;
		} else if(batteryHealth == BatteryManager.BATTERY_HEALTH_DEAD
				|| batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE
				|| (batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT
						&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)) {
			// DEAD and OVER_VOLTAGE always take over here, and OVERHEAT does unless OVER_VOLTAGE
			// is stored; e.g. a stored COLD is replaced by an OVERHEAT reading.
			editor.putInt(PREFS_KEY_BATTERY_HEALTH_MIN, batteryHealth);
			batteryHealthMin = batteryHealth;
		} else if(batteryHealth == BatteryManager.BATTERY_HEALTH_COLD
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVERHEAT) {
			// COLD replaces the stored minimum unless the worse OVER_VOLTAGE or OVERHEAT is
			// stored; e.g. a stored GOOD followed by a COLD reading stores COLD.
			editor.putInt(PREFS_KEY_BATTERY_HEALTH_MIN, batteryHealth);
			batteryHealthMin = batteryHealth;
		} else if(batteryHealth == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVERHEAT
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_COLD) {
			// Skipped when OVER_VOLTAGE, OVERHEAT or COLD is stored, as those rank worse than
			// UNSPECIFIED_FAILURE.
			editor.putInt(PREFS_KEY_BATTERY_HEALTH_MIN, batteryHealth);
			batteryHealthMin = batteryHealth;
		} else if(batteryHealth == BatteryManager.BATTERY_HEALTH_GOOD
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_OVERHEAT
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_COLD
				&& batteryHealthMin != BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
			// GOOD is stored only when nothing worse has been recorded, so it never overwrites a
			// recorded fault.
			editor.putInt(PREFS_KEY_BATTERY_HEALTH_MIN, batteryHealth);
			batteryHealthMin = batteryHealth;
		}

		// Once GOOD was seen it stays the best value; a worse reading, in the order above, never
		// replaces a better one
		if(batteryHealthMax == BatteryManager.BATTERY_HEALTH_GOOD) {
			// do nothing
		} else if(batteryHealth != BatteryManager.BATTERY_HEALTH_UNKNOWN
				&& batteryHealth != BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE
				&& !(batteryHealthMax == BatteryManager.BATTERY_HEALTH_COLD && batteryHealth != BatteryManager.BATTERY_HEALTH_GOOD)
				&& !(batteryHealthMax == BatteryManager.BATTERY_HEALTH_OVERHEAT
						&& (batteryHealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE || batteryHealth == BatteryManager.BATTERY_HEALTH_DEAD))
				&& !(batteryHealthMax == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE && batteryHealth == BatteryManager.BATTERY_HEALTH_DEAD)) {
			// A reading becomes the maximum unless it is UNKNOWN or UNSPECIFIED_FAILURE or ranks
			// worse than the stored one; e.g. a stored COLD accepts only GOOD, a stored OVERHEAT
			// rejects OVER_VOLTAGE and DEAD but accepts COLD, and a starting UNKNOWN accepts even
			// DEAD.
			editor.putInt(PREFS_KEY_BATTERY_HEALTH_MAX, batteryHealth);
			batteryHealthMax = batteryHealth;
		}

		if(displayBrightnessMin == -1 || displayBrightnessMin > displayBrightness) {
			editor.putInt(PREFS_KEY_DISPLAY_BRIGHTNESS_MIN, displayBrightness);
			displayBrightnessMin = displayBrightness;
		}
		if(displayBrightnessMax == -1 || displayBrightnessMax < displayBrightness) {
			editor.putInt(PREFS_KEY_DISPLAY_BRIGHTNESS_MAX, displayBrightness);
			displayBrightnessMax = displayBrightness;
		}

		// commit writes synchronously, so the new extremes are stored before this method returns.
		editor.commit();
	}

	public boolean isBatteryFull() {
		// Rounding can report full before the level reaches the scale: level 995 of scale 1000 is
		// 99.5%, rounded to 100.
		return chargingState == BatteryManager.BATTERY_STATUS_FULL || getBatteryLevelInPercent() == 100;
	}

	public int getChargingState() {
		return chargingState;
	}

	public void setChargingState(int chargingState) {
		this.chargingState = chargingState;
	}

	public boolean isPlugged() {
		// Any positive plugged value counts as plugged; 0 or below counts as unplugged.
		return pluggedState > 0;
	}

	public int getPluggedState() {
		return pluggedState;
	}

	public void setPluggedState(int pluggedState) {
		this.pluggedState = pluggedState;
	}

	public int getBatteryLevelInPercent() {
		// Float division then rounding: level 45 of scale 100 gives 45, and level 7 of scale 15
		// gives 46.67, shown as 47. A zero scale does not throw; level 0 over scale 0 is NaN,
		// which rounds to 0.
		return Math.round(((float) batteryLevel / batteryScale) * 100);
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public int getBatteryScale() {
		return batteryScale;
	}

	public void setBatteryScale(int batteryScale) {
		this.batteryScale = batteryScale;
	}

	public String getBatteryTechnology() {
		return Util.isNullOrEmpty(batteryTechnology) ? UNKNOWN : batteryTechnology;
	}

	public void setBatteryTechnology(String technology) {
		this.batteryTechnology = technology;
	}

	public int getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(int batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public int getBatteryVoltageMin() {
		return batteryVoltageMin;
	}

	public int getBatteryVoltageMax() {
		return batteryVoltageMax;
	}

	public float getBatteryTemp(int degreeUnit) {
		// Any unit above 1 returns Fahrenheit via Util.celsiusToFahrenheit; 1 or less returns the
		// stored Celsius value unchanged.
		if(degreeUnit > 1) {
			return Util.celsiusToFahrenheit(batteryTemp);
		}
		return batteryTemp;
	}

	public void setBatteryTemp(float batteryTemp) {
		this.batteryTemp = batteryTemp;
	}

	/**
	 * Same unit rule as getBatteryTemp; an unset -1 extreme is converted as well.
	 */
	public float getBatteryTempMin(int degreeUnit) {
		if(degreeUnit > 1) {
			return Util.celsiusToFahrenheit(batteryTempMin);
		}
		return batteryTempMin;
	}

	public float getBatteryTempMax(int degreeUnit) {
		if(degreeUnit > 1) {
			return Util.celsiusToFahrenheit(batteryTempMax);
		}
		return batteryTempMax;
	}

	public int getBatteryHealth() {
		return batteryHealth;
	}

	public void setBatteryHealth(int batteryHealth) {
		this.batteryHealth = batteryHealth;
	}

	public int getBatteryHealthMin() {
		return batteryHealthMin;
	}

	public int getBatteryHealthMax() {
		return batteryHealthMax;
	}

	public void setDisplayBrightness(int displayBrightness) {
		this.displayBrightness = displayBrightness;
	}

	public int getDisplayBrightnessInPercent() {
		// Brightness is taken on a 0 to 255 scale: 128 gives 50.2%, shown as 50.
		return Math.round(((float) displayBrightness / 255) * 100);
	}

	public int getDisplayBrightnessMinInPercent() {
		// An unset -1 minimum gives -0.39%, which rounds to 0.
		return Math.round(((float) displayBrightnessMin / 255) * 100);
	}

	public int getDisplayBrightnessMaxInPercent() {
		return Math.round(((float) displayBrightnessMax / 255) * 100);
	}

	public void setDisplayBrightnessOnAuto(boolean isAuto) {
		this.isDisplayBrightnessOnAuto = isAuto;
	}

	public boolean isDisplayBrightnessOnAuto() {
		return isDisplayBrightnessOnAuto;
	}

	public int getInstalledApps() {
		return installedApps;
	}

	public void setInstalledApps(int installedApps) {
		this.installedApps = installedApps;
	}

	public int getRunningTasks() {
		return runningTasks;
	}

	public void setRunningTasks(int runningTasks) {
		this.runningTasks = runningTasks;
	}

	public int getRunningServices() {
		return runningServices;
	}

	public void setRunningServices(int runningServices) {
		this.runningServices = runningServices;
	}
}

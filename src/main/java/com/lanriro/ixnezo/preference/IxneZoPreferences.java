/*
 * Reads typed app settings from a SharedPreferences object the caller passes in, and writes one
 * flag back. Each getter pairs a private key with its default. List settings are kept as text and
 * parsed to int, or split into a Locale. Checkbox settings are read as booleans, all but one
 * defaulting to true. The class holds no state beyond these constants and defaults.
 */
package com.lanriro.ixnezo.preference;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Locale;

public class IxneZoPreferences {
	
	private static final String TAG = IxneZoPreferences.class.getSimpleName();
	
	/**
	 * Both colors are opaque, since Color.rgb fixes alpha at 255.
	 */
	public static final int COLOR_BG = Color.rgb(0, 0, 0);
	public static final int COLOR_TEXT= Color.rgb(189, 190, 189);
	
	/**
	 * Codes for the skin color setting, stored as their decimal text; the default is
	 * BG_COLOR_BLACK's text, "1".
	 */
	public static final int BG_COLOR_BLACK = 1;
	public static final int BG_COLOR_RED = 2;
	public static final int BG_COLOR_GREEN = 3;
	public static final int BG_COLOR_BLUE = 4;
	
	/**
	 * Codes for the temperature unit setting; the default "1" parses back to TEMP_UNIT_C in
	 * getTempUnit.
	 */
	public static final int TEMP_UNIT_C = 1;
	public static final int TEMP_UNIT_F = 2;
	public static String defaultValue_LstPrefTempUnit = String.valueOf(TEMP_UNIT_C);
	
	/**
	 * getBatteryNotificationsLED maps any stored number onto one of these three codes.
	 */
	public static final int LED_RED = 1;
	public static final int LED_GREEN = 2;
	public static final int LED_BLUE = 3;
	
	//<--------------------------------
	//App variables names for preferences
	private static final String LstPrefLocale = "LstPrefLocale";
	/**
	 * Keys under which each setting is kept in the SharedPreferences.
	 */
	private static final String LstPrefFontSize = "LstPrefFontSize";
	private static final String LstPrefBatteryLevel = "LstPrefBatteryLevel";
	private static final String LstPrefTempUnitModified = "LstPrefTempUnitModified";
	private static final String LstPrefLEDModified = "LstPrefLEDModified";
	private static final String CkbPrefNotifications = "CkbPrefNotifications";
	private static final String CkbPrefVibrate = "CkbPrefVibrate";
	private static final String LstPrefSoundType = "LstPrefSoundType";
	private static final String CkbPrefStartCharging = "CkbPrefStartCharging";
	private static final String CkbPrefEndCharging = "CkbPrefEndCharging";
	private static final String CkbPrefNoBattery = "CkbPrefNoBattery";
	private static final String CkbPrefNoBatteryNotificationsEnable = "CkbPrefNoBatteryNotificationsEnable";
	private static final String LstPrefSkinColorModified = "LstPrefSkinColorModified";
	
	private static final String firstSubscription = "firstSubscription";
	//-------------------------------->
	
	//App default values for the preferences
	private static String defaultValue_LstPrefLocale =	"en_US";
	private static String defaultValue_LstPrefFontSize = "20";
	private static String defaultValue_LstPrefBatteryLevel = "30";
	private static String defaultValue_LstPrefSoundType = "yoda";
	private static String defaultValue_LstPrefLED = String.valueOf(LED_RED);
	/**
	 * These defaults are strings because the list settings store text; the numeric getters parse
	 * them with Integer.parseInt.
	 */
	private static String defaultValue_LstPrefSkinColor = String.valueOf(BG_COLOR_BLACK);
	
	public static void getPrefs(SharedPreferences settings) {
		
	}
	
	public static void savePrefs(SharedPreferences settings) {
		// Get a SharedPreferences editor instance.
		SharedPreferences.Editor editor = settings.edit();
		
		// Commit changes
		editor.commit();
		
		
	}
	
	/**
	 * The default parses to 20; a stored value that is not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static int getFontSize(SharedPreferences settings){
		String fontSize = settings.getString(LstPrefFontSize, defaultValue_LstPrefFontSize);
		int result = Integer.parseInt(fontSize);
		return result;
	}
	
	public static int getTempUnit(SharedPreferences settings){
		String tempUnit = settings.getString(LstPrefTempUnitModified, defaultValue_LstPrefTempUnit);
		int result = Integer.parseInt(tempUnit);
		return result;
	}
	
	public static boolean getNoBatteryNotificationsEnabled(SharedPreferences settings) {

		// Defaults to true when the key was never written, as do the other checkbox getters except
		// getFirstSubscription.
		boolean noBatteryNotificationsEnabled = settings.getBoolean(CkbPrefNoBatteryNotificationsEnable, true);

		return noBatteryNotificationsEnabled;
	}

	public static boolean getFirstSubscription(SharedPreferences settings){
		// False until setFirstSubscriptionTrue has stored true.
		return settings.getBoolean(firstSubscription, false);
	}
	
	/**
	 * The default "30" gives 30; same parse rule as getFontSize.
	 */
	public static int getBatteryNotificationsLevel(SharedPreferences settings) {
		String batteryPercentage = settings.getString(LstPrefBatteryLevel, defaultValue_LstPrefBatteryLevel);
		
		int result = Integer.parseInt(batteryPercentage);

		return result;
	}
	
	public static boolean getBatteryNotificationsVibrateEnabled(SharedPreferences settings) {

		boolean vibrateEnabled = settings.getBoolean(CkbPrefVibrate, true);

		return vibrateEnabled;
	}
	
	public static boolean getBatteryNotificationsNotificationsEnabled(SharedPreferences settings) {

		boolean notificationsEnabled = settings.getBoolean(CkbPrefNotifications, true);

		return notificationsEnabled;
	}
	
	public static int getBatteryNotificationsLED(SharedPreferences settings) {
		String led = settings.getString(LstPrefLEDModified, defaultValue_LstPrefLED);
		int result = Integer.parseInt(led);
		// Only 1 and 3 keep their value; every other number, such as 2, 0 or 7, falls through to
		// LED_GREEN.
		if (LED_RED == result) {
			return LED_RED;
		} else if (LED_BLUE == result) {
			return LED_BLUE;
		} else {
			return LED_GREEN;
		}
		
	}
	
	public static String getBatteryNotificationsSoundtype(SharedPreferences settings) {
		// Returned as stored, with no check against a known set of sounds.
		String result = settings.getString(LstPrefSoundType, defaultValue_LstPrefSoundType);

		return result;
	}
	
	public static boolean getBatterySoundChargingStartEnabled(SharedPreferences settings) {

		boolean result = settings.getBoolean(CkbPrefStartCharging, true);

		return result;
	}
	
	public static boolean getBatterySoundChargingEndEnabled(SharedPreferences settings) {

		boolean result = settings.getBoolean(CkbPrefEndCharging, true);

		return result;
	}
	
	public static boolean getBatterySoundNoBatteryEnabled(SharedPreferences settings) {

		boolean result = settings.getBoolean(CkbPrefNoBattery, true);

		return result;
	}
	
	/**
	 * commit saves synchronously; its boolean success result is not checked.
	 */
	public static void setFirstSubscriptionTrue(SharedPreferences settings) {
		// Get a SharedPreferences editor instance.
		SharedPreferences.Editor editor = settings.edit();

		// Add preferences to the editor
		editor.putBoolean(firstSubscription, true);
		
		// Commit changes
		editor.commit();
		
	}
	
	public static Locale getAppLocale(SharedPreferences settings){
		String tempLocale = settings.getString(LstPrefLocale,
				defaultValue_LstPrefLocale);
		// Expects the language at indexes 0-1 and the country at 3-4, skipping index 2, so "en_US"
		// gives Locale("en", "US"). A value shorter than five characters makes substring throw
		// StringIndexOutOfBoundsException.
		String appLanguage = tempLocale.substring(0, 2);
		String appCountry = tempLocale.substring(3, 5);

		return new Locale(appLanguage, appCountry);
	}
	
	public static int getSkinColor(SharedPreferences settings) {
		String bgSkinColor = settings.getString(LstPrefSkinColorModified, defaultValue_LstPrefSkinColor);
		// Unlike the LED getter, the parsed code is not checked against the BG_COLOR constants.
		int result = Integer.parseInt(bgSkinColor);
		return result;
	}
	
}

/*
 * Runs a settings screen: it loads a preference layout and writes a readable summary under each
 * preference from values that IxneZoPreferences reads out of the default SharedPreferences.
 * initGUI must run first, from onCreate. It loads the layout, fetches settings, looks up each
 * preference by key, loads paired label/value string arrays from resources, then fills the locale
 * entries and registers this activity as the change listener. Each change posts a Runnable to a
 * Handler, so that summaries and enable states are rebuilt after the new value has been stored.
 * The sound checkboxes also preview a sound through the shared Mp3Player on a new thread. A locale
 * change clears reset, so the next gain of window focus relaunches the activity, and onPause saves
 * the prefs.
 */
package com.lanriro.ixnezo.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanriro.ixnezo.R;
import com.lanriro.ixnezo.file.FileManager;
import com.lanriro.ixnezo.log.Logger;
import com.lanriro.ixnezo.menu.MenuOperator;
import com.lanriro.ixnezo.sound.Mp3Player;
import com.lanriro.ixnezo.sound.PlaySoundListener;
import com.lanriro.ixnezo.string.StringFormat;

import java.util.Locale;

public class IxneZoPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, PlaySoundListener {

  /**
   * Tag for the verbose logs written by the three play methods, and only when Logger.getEnabled()
   * is true.
   */
  private final String TAG = "SampleApplicationPreferenceActivity";
  /**
   * The sound suffixes are appended to the stored sound type to form a raw resource name; a sound
   * type of beep would give beep_running_low_in_battery here.
   */
  private static final String SUFFIX_SOUND_RUNNING_LOW_IN_BATTERY = "_running_low_in_battery";
  private static final String SUFFIX_SOUND_CHARGING_STARTED = "_charging_started";
  private static final String SUFFIX_SOUND_CHARGING_FINISH = "_charging_completed";
  /**
   * Separates a summary prefix string from the chosen label, as in prefix + ' ' + label.
   */
  private final char SPACE = ' ';
  /**
   * Created in initGUI on the UI thread; the change listener posts its Runnables here instead of
   * running them inline.
   */
  private Handler handler;
  /**
   * When false, the next window-focus gain relaunches the activity; onStart and the relaunch
   * itself set it back to true.
   */
  private boolean reset;
  /**
   * Default SharedPreferences, read by every summary method and saved in onPause.
   */
  private SharedPreferences settings;

  /**
   * Filled by setLayoutComponent through findPreference keys; a key absent from the layout leaves
   * its field null, and the later setSummary or setEnabled calls on it would throw.
   */
  ListPreference lstPrefSkinColor;
  ListPreference lstPrefLocale;
  ListPreference lstPrefTemp;
  ListPreference lstPrefFontSize;
  ListPreference lstPrefBatteryLevel;
  ListPreference lstPrefLED;
  CheckBoxPreference ckbPrefNotifications;
  CheckBoxPreference ckbPrefNoBatteryNotificationsEnable;
  CheckBoxPreference ckbPrefVibrate;
  ListPreference lstPrefSoundType;
  CheckBoxPreference ckbPrefNoBattery;
  CheckBoxPreference ckbPrefEndCharging;
  CheckBoxPreference ckbPrefStartCharging;

  // Declare internal var
  String[] skinColorLabel;
  /**
   * Each label array pairs index for index with its value array; the summary loops run over the
   * label length, so a shorter value array would throw ArrayIndexOutOfBoundsException.
   */
  String[] skinColorValue;
  String[] fontSizeLabel;
  String[] fontSizeValue;
  String[] localeValue;
  String[] localeLabel;
  String[] tempUnitValue;
  String[] tempUnitLabel;
  String[] batteryLevelLabel;
  String[] batteryLevelValue;
  String[] LEDColorLabel;
  String[] LEDColorValue;
  String[] soundTypeLabel;
  String[] soundTypeValue;
  Preference prefLanguage;
  /**
   * Set to this in initGUI and used only to reach getResources().
   */
  PreferenceActivity prefActivity;

  // create a Runnable in Java
  Runnable updateSummaryRunnable = new Runnable() {
    @Override
    public void run() {
      setSummary();
    }
  };

  /**
   * Looks the preference fields up again by key; the shown code never posts it.
   */
  Runnable updateLocaleRunnable = new Runnable() {
    @Override
    public void run() {
      setLayoutComponent();
    }
  };

  /**
   * Enables the four dependent preferences only while the master no-battery notification checkbox
   * is stored as on. It runs posted, so it reads the value just chosen.
   */
  Runnable switchNoBatteryNotification = new Runnable() {
    @Override
    public void run() {
      if (IxneZoPreferences.getNoBatteryNotificationsEnabled(settings)) {
        lstPrefBatteryLevel.setEnabled(true);
        ckbPrefNotifications.setEnabled(true);
        ckbPrefVibrate.setEnabled(true);
        lstPrefLED.setEnabled(true);
      } else {
        lstPrefBatteryLevel.setEnabled(false);
        ckbPrefNotifications.setEnabled(false);
        ckbPrefVibrate.setEnabled(false);
        lstPrefLED.setEnabled(false);
      }
    }
  };

  /**
   * ========================================================================== ==================
   * Methods for Activity
   * =================
   * =========================================================================
   * ===============
   **/

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Builds the whole screen once per instance; onStart only refreshes summaries.
    initGUI();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Refreshes summaries on every start, so they match stored values even after a return from
    // another screen.
    refreshGUI();

    // Set after the refresh so that the focus gain following start does not trigger the relaunch
    // in onWindowFocusChanged.
    reset = true;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // At the end of the Activity SAVE the PREFS in the persistence
    IxneZoPreferences.savePrefs(settings);
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

  }

  /**
   * ========================================================================== ================================
   * Methods for populated GUI
   * ===================================================================
   * =========================================================
   **/

  public void setSummary() {
    // Each setter reads its own value from settings independently, so the order of these calls
    // does not matter.
    setSkinColorSummary();

    setFontSizeSummary();

    setLocaleSummary();

    setTempUnitSummary();

    setBatteryLevelSummary();

    setLEDSummary();

    setSoundTypeSummary();

    setNoBatteryNotificationEnabledSummary();

    setBatteryNotificationsVibrateEnabled();

    setBatterySoundChargingEndEnabled();

    setBatterySoundChargingStartEnabled();

    setBatterySoundNoBatteryEnabled();
  }

  private void setBatterySoundNoBatteryEnabled() {

    // The checkbox summaries pick one of two fixed strings from the stored boolean, and they do
    // not use the checkbox's own checked state.
    if (IxneZoPreferences.getBatterySoundNoBatteryEnabled(settings)) {
      ckbPrefNoBattery.setSummary(getString(R.string.OPTIONS_NO_BATTERY_SUMMARY_YES));
    } else {
      ckbPrefNoBattery.setSummary(getString(R.string.OPTIONS_NO_BATTERY_SUMMARY_NO));
    }
  }

  private void setBatterySoundChargingStartEnabled() {

    if (IxneZoPreferences.getBatterySoundChargingStartEnabled(settings)) {
      ckbPrefStartCharging.setSummary(getString(R.string.OPTIONS_START_CHARGING_SUMMARY_YES));
    } else {
      ckbPrefStartCharging.setSummary(getString(R.string.OPTIONS_START_CHARGING_SUMMARY_NO));
    }
  }

  private void setBatterySoundChargingEndEnabled() {

    if (IxneZoPreferences.getBatterySoundChargingEndEnabled(settings)) {
      ckbPrefEndCharging.setSummary(getString(R.string.OPTIONS_END_CHARGING_SUMMARY_YES));
    } else {
      ckbPrefEndCharging.setSummary(getString(R.string.OPTIONS_END_CHARGING_SUMMARY_NO));
    }
  }

  private void setBatteryNotificationsVibrateEnabled() {

    if (IxneZoPreferences.getBatteryNotificationsVibrateEnabled(settings)) {
      ckbPrefVibrate.setSummary(getString(R.string.OPTIONS_VIBRATE_SUMMARY_YES));
    } else {
      ckbPrefVibrate.setSummary(getString(R.string.OPTIONS_VIBRATE_SUMMARY_NO));
    }
  }

  private void setNoBatteryNotificationEnabledSummary() {

    if (IxneZoPreferences.getNoBatteryNotificationsEnabled(settings)) {
      ckbPrefNoBatteryNotificationsEnable.setSummary(getString(R.string.OPTIONS_NO_BATTERY_NOTIFICATIONS_ENABLE_SUMMARY_YES));
    } else {
      ckbPrefNoBatteryNotificationsEnable.setSummary(getString(R.string.OPTIONS_NO_BATTERY_NOTIFICATIONS_ENABLE_SUMMARY_NO));
    }
  }

  private void setSoundTypeSummary() {

    // Sets the summary for the value matching the stored sound type. If no value matches, the
    // previous summary stays; if values repeat, the last match wins.
    for (int i = 0; i < soundTypeLabel.length; i++) {
      if (soundTypeValue[i].equals(IxneZoPreferences.getBatteryNotificationsSoundtype(settings))) {
        lstPrefSoundType.setSummary(getString(R.string.OPTIONS_SOUND_TYPE_SUMMARY) + SPACE + soundTypeLabel[i]);
      }
    }
  }

  private void setLEDSummary() {

    // Chooses the label by position, not through LEDColorValue: LED_RED gives label 0, LED_GREEN
    // gives label 1, and any other stored value gives label 2, so the entries array must keep that
    // order.
    String LED_summary = getString(R.string.OPTIONS_LED_SUMMARY) + SPACE;

    if (IxneZoPreferences.LED_RED == (IxneZoPreferences.getBatteryNotificationsLED(settings))) {
      LED_summary = LED_summary.concat(LEDColorLabel[0]);
    } else if (IxneZoPreferences.LED_GREEN == (IxneZoPreferences.getBatteryNotificationsLED(settings))) {
      LED_summary = LED_summary.concat(LEDColorLabel[1]);
    } else {
      LED_summary = LED_summary.concat(LEDColorLabel[2]);
    }

    lstPrefLED.setSummary(LED_summary);
  }

  private void setBatteryLevelSummary() {

    for (int i = 0; i < batteryLevelLabel.length; i++) {
      // Integer.parseInt throws NumberFormatException if a battery-level value is not a plain
      // integer; the same holds for the font-size and skin-colour loops.
      if (Integer.parseInt(batteryLevelValue[i]) == IxneZoPreferences.getBatteryNotificationsLevel(settings)) {
        lstPrefBatteryLevel.setSummary(getString(R.string.OPTIONS_BATTERY_LEVEL_SUMMARY) + SPACE + batteryLevelLabel[i]);
      }
    }
  }

  private void setTempUnitSummary() {

    // Celsius gives label 0; any other stored unit falls to label 1, so the unit entries array
    // must list Celsius first.
    if (IxneZoPreferences.getTempUnit(settings) == IxneZoPreferences.TEMP_UNIT_C) {
      lstPrefTemp.setSummary(tempUnitLabel[0]);

    } else {
      lstPrefTemp.setSummary(tempUnitLabel[1]);
    }
  }

  private void setLocaleSummary() {
    for (int i = 0; i < localeLabel.length; i++) {
      // Each locale value must have at least five characters, with the language at 0-2 and the
      // country at 3-5, so en_GB gives Locale("en","GB"). A shorter value throws
      // StringIndexOutOfBoundsException.
      Locale locale = new Locale(localeValue[i].substring(0, 2), localeValue[i].substring(3, 5)); // en_GB

      // The match is on the full Locale, so a stored locale with the same language but another
      // country leaves the summary unchanged.
      if (locale.equals(IxneZoPreferences.getAppLocale(settings))) {
        lstPrefLocale.setSummary(localeLabel[i]);
      }
    }
  }

  private void setFontSizeSummary() {

    for (int i = 0; i < fontSizeLabel.length; i++) {
      // Compares the parsed value with the stored int font size; with no match the summary is left
      // as the layout defined it.
      if (Integer.parseInt(fontSizeValue[i]) == IxneZoPreferences.getFontSize(settings)) {
        lstPrefFontSize.setSummary(fontSizeLabel[i]);
      }
    }
  }

  private void setSkinColorSummary() {
    for (int i = 0; i < skinColorLabel.length; i++) {
      if (Integer.parseInt(skinColorValue[i]) == IxneZoPreferences.getSkinColor(settings)) {
        lstPrefSkinColor.setSummary(skinColorLabel[i]);
      }
    }
  }

  /**
   * ========================================================================== ====================
   * Method for initialization
   * ================================================================
   * ================================================
   **/

  public void initGUI() {
    // Must come first, since findPreference in setLayoutComponent can only find preferences that
    // this layout has added.
    addPreferencesFromResource(R.layout.batterywatchoptions);

    settings = PreferenceManager.getDefaultSharedPreferences(this);
    handler = new Handler();
    prefActivity = this;

    // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    // DO NOT REMOVE METHOD IMPORTANT !!!!
    IxneZoPreferences.getPrefs(settings);

    // Order matters: initLayoutComponent needs both the preference fields and localeValue, so the
    // lookups and array loads must already have run.
    setLayoutComponent();

    getInitialValues();

    initLayoutComponent();
  }

  private void setLayoutComponent() {
    lstPrefSkinColor = (ListPreference) findPreference("LstPrefSkinColorModified");
    lstPrefLocale = (ListPreference) findPreference("LstPrefLocale");
    lstPrefTemp = (ListPreference) findPreference("LstPrefTempUnitModified");
    lstPrefFontSize = (ListPreference) findPreference("LstPrefFontSize");
    ckbPrefNoBatteryNotificationsEnable = (CheckBoxPreference) findPreference("CkbPrefNoBatteryNotificationsEnable");
    lstPrefBatteryLevel = (ListPreference) findPreference("LstPrefBatteryLevel");
    ckbPrefVibrate = (CheckBoxPreference) findPreference("CkbPrefVibrate");
    ckbPrefNotifications = (CheckBoxPreference) findPreference("CkbPrefNotifications");
    lstPrefLED = (ListPreference) findPreference("LstPrefLEDModified");
    lstPrefSoundType = (ListPreference) findPreference("LstPrefSoundType");

    ckbPrefNoBattery = (CheckBoxPreference) findPreference("CkbPrefNoBattery");
    ckbPrefEndCharging = (CheckBoxPreference) findPreference("CkbPrefEndCharging");
    ckbPrefStartCharging = (CheckBoxPreference) findPreference("CkbPrefStartCharging");
  }

  private void getInitialValues() {
    // Loads label/value pairs from resources; setSummary depends on these arrays, so refreshGUI in
    // onStart relies on onCreate having run first.
    skinColorValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_SKIN_COLOR_VALUE);
    skinColorLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_SKIN_COLOR);

    fontSizeValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_FONT_SIZE_VALUE);
    fontSizeLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_FONT_SIZE);

    localeValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_LOCALE_VALUE);
    localeLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_LOCALE);

    tempUnitValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_TEMP_UNIT_ENTRIES_VALUE);
    tempUnitLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_TEMP_UNIT_ENTRIES);

    batteryLevelLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_BATTERY_LEVEL_ENTRIES);
    batteryLevelValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_BATTERY_LEVEL_VALUE);

    LEDColorLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_LED_ENTRIES);
    LEDColorValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_LED_VALUE);

    soundTypeLabel = prefActivity.getResources().getStringArray(R.array.OPTIONS_SOUND_TYPE_ENTRIES);
    soundTypeValue = prefActivity.getResources().getStringArray(R.array.OPTIONS_SOUND_TYPE_VALUE);
  }

  private void initLayoutComponent() {
    // Replaces the locale entries with display names in the device's current default locale,
    // keeping position i paired with localeValue[i].
    String[] tempLocale = new String[localeValue.length];
    for (int i = 0; i < localeValue.length; i++) {
      Locale locale = new Locale(localeValue[i].substring(0, 2), localeValue[i].substring(3, 5)); // en_GB
      tempLocale[i] = locale.getDisplayName();
    }
    lstPrefLocale.setEntries(tempLocale);

    // Only disables at start-up; later enabling and disabling is done by
    // switchNoBatteryNotification after the checkbox changes.
    if (!IxneZoPreferences.getNoBatteryNotificationsEnabled(settings)) {
      lstPrefBatteryLevel.setEnabled(false);
      ckbPrefNotifications.setEnabled(false);
      ckbPrefVibrate.setEnabled(false);
      lstPrefLED.setEnabled(false);
    }

    // All thirteen preferences route to onPreferenceChange, which tells them apart by equals
    // against these fields.
    lstPrefLocale.setOnPreferenceChangeListener(this);
    lstPrefSkinColor.setOnPreferenceChangeListener(this);
    lstPrefFontSize.setOnPreferenceChangeListener(this);
    lstPrefTemp.setOnPreferenceChangeListener(this);
    lstPrefBatteryLevel.setOnPreferenceChangeListener(this);
    lstPrefLED.setOnPreferenceChangeListener(this);
    lstPrefSoundType.setOnPreferenceChangeListener(this);
    ckbPrefNoBatteryNotificationsEnable.setOnPreferenceChangeListener(this);
    ckbPrefVibrate.setOnPreferenceChangeListener(this);
    ckbPrefNotifications.setOnPreferenceChangeListener(this);
    ckbPrefNoBattery.setOnPreferenceChangeListener(this);
    ckbPrefEndCharging.setOnPreferenceChangeListener(this);
    ckbPrefStartCharging.setOnPreferenceChangeListener(this);
  }

  /**
   * ========================================================================== ====================
   * Method for re-initialization
   * =============================================================
   * =======================================================
   **/

  public void refreshGUI() {
    setSummary();
  }

  /**
   *****************************************************************************
   * ========================================================================== ========================= Method Default
   * app
   * =================================================================== =========================
   ***********************************************************************************************
   **/

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Reapplies the stored app locale after a configuration change, which could otherwise reset
    // the resources to the system locale.
    MenuOperator.updateLocale(this, settings);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // Reapplies the locale on every focus change, whether gained or lost.
    MenuOperator.updateLocale(this, settings);

    // After a locale change, when focus returns, the same intent is started and this instance
    // finished, so the layout is rebuilt with strings in the new locale. Setting reset to true
    // stops this instance from repeating it.
    if (hasFocus && !reset) {
      Intent intent = getIntent(); // gets the previously created intent

      startActivity(intent);
      finish();

      reset = true;
    }
  }

  @SuppressWarnings("null")
  @Override
  public boolean onPreferenceChange(final Preference preference, Object value) {

    // The locale branch posts no summary refresh, because the relaunch rebuilds every summary.
    if (preference.equals(lstPrefLocale)) {
      MenuOperator.updateLocale(this, settings);

      reset = false;
    } else if (preference.equals(ckbPrefNoBatteryNotificationsEnable)) {
      // Both Runnables are queued in order, so the enable states are updated before the summaries,
      // and both read the newly stored value.
      handler.post(switchNoBatteryNotification);

      handler.post(updateSummaryRunnable);
    } else if (preference.equals(ckbPrefNoBattery)) {
      // The preview plays on every toggle of this checkbox, whether it is being turned on or off,
      // and it uses the currently stored sound type.
      playNoBatterySound();

      handler.post(updateSummaryRunnable);
    } else if (preference.equals(ckbPrefEndCharging)) {
      playChargingFinishSound();

      handler.post(updateSummaryRunnable);
    } else if (preference.equals(ckbPrefStartCharging)) {
      playChargingStartSound();

      handler.post(updateSummaryRunnable);
    } else {
      handler.post(updateSummaryRunnable);
    }

    // Returning true for every preference lets each new value be stored; no input is rejected
    // here.
    return true;
  }

  private void playChargingFinishSound() {
    // Builds the raw resource name from the sound type and suffix, resolves it to an id through
    // FileManager, and turns the id into an Android resource path for Mp3Player.
    String soundtype = IxneZoPreferences.getBatteryNotificationsSoundtype(settings);
    String soundFileName = soundtype + SUFFIX_SOUND_CHARGING_FINISH;
    int soundId = FileManager.getResourcesId(this, soundFileName, "raw");

    // Log the status of the app
    if (Logger.getEnabled()) {
      Log.v(TAG, "Play Sound: " + soundFileName + " with ID: " + soundId);
    }

    // The shared player is reset and set up again on each call, with this activity as its
    // listener, before playback starts.
    Mp3Player.getInstance().reset();
    Mp3Player.getInstance().setup(this, StringFormat.androidResourcesPath(getPackageName(), soundId), this);

    // play() runs on a new thread, so the UI thread is not held while playback begins.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Mp3Player.getInstance().play();
      }
    }).start();
  }

  private void playChargingStartSound() {
    String soundtype = IxneZoPreferences.getBatteryNotificationsSoundtype(settings);
    String soundFileName = soundtype + SUFFIX_SOUND_CHARGING_STARTED;
    // Same flow as playChargingFinishSound, with the charging-started suffix.
    int soundId = FileManager.getResourcesId(this, soundFileName, "raw");

    // Log the status of the app
    if (Logger.getEnabled()) {
      Log.v(TAG, "Play Sound: " + soundFileName + " with ID: " + soundId);
    }

    Mp3Player.getInstance().reset();
    Mp3Player.getInstance().setup(this, StringFormat.androidResourcesPath(getPackageName(), soundId), this);

    new Thread(new Runnable() {
      @Override
      public void run() {
        Mp3Player.getInstance().play();
      }
    }).start();
  }

  private void playNoBatterySound() {

    String soundtype = IxneZoPreferences.getBatteryNotificationsSoundtype(settings);
    String soundFileName = soundtype + SUFFIX_SOUND_RUNNING_LOW_IN_BATTERY;
    // Same flow as the other previews, with the running-low suffix; the id is only logged and not
    // checked before setup.
    int soundId = FileManager.getResourcesId(this, soundFileName, "raw");

    // Log the status of the app
    if (Logger.getEnabled()) {
      Log.v(TAG, "Play Sound: " + soundFileName + " with ID: " + soundId);
    }

    Mp3Player.getInstance().reset();
    Mp3Player.getInstance().setup(this, StringFormat.androidResourcesPath(getPackageName(), soundId), this);

    new Thread(new Runnable() {
      @Override
      public void run() {
        Mp3Player.getInstance().play();
      }
    }).start();
  }

  /**
   * Every PlaySoundListener callback in this activity has an empty body, so playback progress,
   * completion and errors have no effect on the screen.
   */
  @Override
  public void setErrorMedia(String errorMedia) {

  }

  @Override
  public void playFinished() {

  }

  @Override
  public void playResumed() {

  }

  @Override
  public void setCurrentPosition(int currentPosition, int duration) {

  }

  @Override
  public void playReset() {

  }

  @Override
  public void startPlaying() {

  }

  @Override
  public void playPaused() {

  }

  @Override
  public void playError() {

  }
}

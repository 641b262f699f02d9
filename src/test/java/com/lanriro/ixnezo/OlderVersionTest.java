/*
 * Runs the app end to end under Robolectric: each test feeds battery broadcasts through Host,
 * launches IxneZoActivity through it, then checks what the tab activity, its status and log tabs,
 * the settings screen, the menu, notifications, toasts and the sound player show. The start helper
 * sends one broadcast before the launch and then empties the record of started activities, so
 * later getNextStartedActivity checks see only what the test itself triggers. The status, text and
 * drawable helpers reach the status tab through the controller that start sets, so they need start
 * to have run first. Most steps idle the main looper after acting, because refreshes, dialog
 * clicks and activity results run from posted work.
 */
package com.lanriro.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import club.ixnezo.Host;

import com.lanriro.ixnezo.about.AboutActivity;
import com.lanriro.ixnezo.database.BatteryLevelProvider;
import com.lanriro.ixnezo.database.DataNode;
import com.lanriro.ixnezo.preference.IxneZoPreferenceActivity;
import com.lanriro.ixnezo.service.IxneZoBackgroundService;
import com.lanriro.ixnezo.simplelinechart.SimpleBase;
import com.lanriro.ixnezo.simplelinechart.SimpleLineChart;
import com.lanriro.ixnezo.simplelinechart.Util;
import com.lanriro.ixnezo.sound.Mp3Player;

import java.util.Date;
import java.util.TimeZone;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The older version's jobs, from its own start (its IxneZoActivity) with the host's battery broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {

    /**
     * Shorthands for the BatteryManager codes passed to host.sendBattery, whose arguments are
     * level, status, plug, temperature in tenths of a degree, voltage in millivolts and health.
     */
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int FULL = BatteryManager.BATTERY_STATUS_FULL;
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int GOOD = BatteryManager.BATTERY_HEALTH_GOOD;
    // MenuOperator's items
    private static final int ABOUT = Menu.FIRST, SUBSCRIBE = Menu.FIRST + 1, SETTINGS = Menu.FIRST + 2, RECOMMEND = Menu.FIRST + 3;

    /**
     * The Robolectric application: its shadow records started activities, and pref writes into its
     * default shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Controller of the launched tab activity, set by start; the status, text, drawable and menu
     * helpers read it, so they fail with a null pointer before start runs.
     */
    private ActivityController<? extends Activity> tabs;

    @Before
    public void setUp() {
        // Every media source reports a 300 ms duration and no preparation delay, so the shadow
        // player accepts the app's raw tones as data sources and can play them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Sends one broadcast with the given level, status and plug at 31.2 °C (312 tenths), 4123 mV
     * and good health, then launches IxneZoActivity through the host; the controller's activity is
     * then cast to IxneZoTabActivity, and clearing the started activities drops whatever the
     * launch itself started.
     */
    private IxneZoTabActivity start(int level, int status, int plugged) {
        host.sendBattery(level, status, plugged, 312, 4123, GOOD);
        tabs = host.launch(IxneZoActivity.class);
        shadowOf(app).clearNextStartedActivities();
        return (IxneZoTabActivity) tabs.get();
    }

    private IxneZoStatusActivity status() {
        // Looks the status tab up under the tag "status" in the tab activity's
        // LocalActivityManager on each call, so it returns whichever status activity is live at
        // that moment.
        return (IxneZoStatusActivity) ((IxneZoTabActivity) tabs.get()).getLocalActivityManager().getActivity("status");
    }

    private String text(int id) {
        return ((TextView) status().findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        // Returns the resource id Robolectric recorded when the ImageView's drawable was loaded,
        // which lets the tests compare against R.drawable ids.
        return shadowOf(((ImageView) status().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void pref(String key, String value) {
        // commit writes synchronously, so the next read of the default preferences already sees
        // the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** a menu item of the tab activity's options menu, as the action bar hands it on */
    private void menu(int item) {
        // Hands the item in under the options-panel feature id, as the window does; idling
        // afterwards runs what the handler posted, such as a dialog or an activity start.
        tabs.get().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tone(int raw) {
        // Builds the android.resource URI of a raw resource from its numeric id, the form that
        // Mp3Player.getPath and the notification's sound are compared with.
        return "android.resource://" + app.getPackageName() + "/" + raw;
    }

    @Test
    public void startRunsTheServiceAndShowsTheTabsWithTheLevelInTheTitle() {
        IxneZoTabActivity activity = start(57, CHARGING, AC);
        // The service's static status already holds the level from the broadcast sent before the
        // launch.
        assertEquals(57, IxneZoBackgroundService.getBatteryStatus().getBatteryLevel());
        assertEquals(2, activity.getTabHost().getTabWidget().getTabCount());
        assertTrue(activity.getCurrentActivity() instanceof IxneZoStatusActivity);
        // Switching to the second tab creates the log graph activity.
        activity.getTabHost().setCurrentTab(1);
        assertTrue(activity.getCurrentActivity() instanceof BatteryLogGraphActivity);
        assertEquals("IxneZo 57%", activity.getTitle().toString());

        // A later broadcast re-titles the running tab activity without a relaunch: 58 gives
        // "IxneZo 58%".
        host.sendBattery(58, CHARGING, AC, 312, 4123, GOOD);
        assertEquals("IxneZo 58%", activity.getTitle().toString());
    }

    @Test
    public void statusTabShowsTheBatteryTheDeviceAndTheChosenLook() {
        start(57, CHARGING, AC);
        assertEquals("57%", text(R.id.txt_main_battery_level_data));
        // The temperature 312 is tenths of a degree, shown as 31.2 °C; the voltage 4123 is shown
        // unchanged as millivolts.
        assertEquals("31.2 °C", text(R.id.txt_main_battery_temp_data));
        assertEquals("4123 mV", text(R.id.txt_main_battery_voltage_data));
        assertEquals("charging", text(R.id.txt_main_battery_status_data));
        assertEquals("AC", text(R.id.txt_main_battery_plugged_data));
        assertEquals("Good", text(R.id.txt_main_battery_health_data));
        assertEquals(Build.MODEL, text(R.id.txt_main_device_name_data));
        assertEquals(Build.ID, text(R.id.txt_main_device_id_data));
        assertEquals("Android " + Build.VERSION.RELEASE, text(R.id.txt_main_device_model_data));
        // The battery image follows the level in steps: 57 shows the 60 image, and below 99 shows
        // 100 and 44 shows 40.
        assertEquals(R.drawable.battery_energy_60, drawable(R.id.img_battery_front));
        assertEquals(R.drawable.battery_charging, drawable(R.id.img_battery_charging));
        assertEquals(Color.BLACK, ((ColorDrawable) status().findViewById(R.id.layout_main).getBackground()).getColor());

        // the broadcast refreshes the tab: a "full" below 100% stays charging, full at 100%
        host.sendBattery(99, FULL, AC, 312, 4123, GOOD);
        assertEquals("charging", text(R.id.txt_main_battery_status_data));
        // The image still follows the level, so 99% shows the 100 image while the text stays
        // "charging".
        assertEquals(R.drawable.battery_energy_100, drawable(R.id.img_battery_front));
        host.sendBattery(100, FULL, AC, 312, 4123, GOOD);
        assertEquals("full", text(R.id.txt_main_battery_status_data));
        assertEquals(R.drawable.battery_charging_full, drawable(R.id.img_battery_charging));
        // Status DISCHARGING with plug 0 hides the charging image and reads "unplugged"; OVERHEAT
        // health is shown as "Overheat".
        host.sendBattery(44, DISCHARGING, 0, 312, 4123, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertEquals(R.drawable.battery_energy_40, drawable(R.id.img_battery_front));
        assertEquals(android.view.View.INVISIBLE, status().findViewById(R.id.img_battery_charging).getVisibility());
        assertEquals("unplugged", text(R.id.txt_main_battery_plugged_data));
        assertEquals("Overheat", text(R.id.txt_main_battery_health_data));
        // the red skin shifts the black's red channel
        pref("LstPrefSkinColorModified", "2");
        // The test calls refreshGUI directly after writing the skin, since no broadcast arrives to
        // refresh the tab.
        status().refreshGUI();
        // Skin value 2 gives 0xC00000: black with its red channel raised to 0xC0.
        assertEquals(Color.rgb(0xC0, 0, 0), ((ColorDrawable) status().findViewById(R.id.layout_main).getBackground()).getColor());

        // a refresh still queued as the screen closes
        IxneZoStatusActivity.refreshBatteryContent(IxneZoBackgroundService.getBatteryStatus());
        tabs.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowTheirSummariesAndTheStatusTabFollowsThem() {
        start(57, CHARGING, AC);
        // Robolectric records the started settings intent but does not start it, so the preference
        // activity is built from that intent by hand.
        menu(SETTINGS);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(IxneZoPreferenceActivity.class.getName(), open.getComponent().getClassName());
        // Pausing and stopping the tabs mirrors the settings screen covering them; restart and
        // resume at the end are what let the status tab pick up the new settings.
        tabs.pause().stop();
        ActivityController<IxneZoPreferenceActivity> settings = Robolectric.buildActivity(IxneZoPreferenceActivity.class, open).setup();
        IxneZoPreferenceActivity screen = settings.get();
        ListPreference temp = (ListPreference) screen.findPreference("LstPrefTempUnitModified");
        ListPreference level = (ListPreference) screen.findPreference("LstPrefBatteryLevel");
        ListPreference led = (ListPreference) screen.findPreference("LstPrefLEDModified");
        ListPreference sound = (ListPreference) screen.findPreference("LstPrefSoundType");
        CheckBoxPreference warn = (CheckBoxPreference) screen.findPreference("CkbPrefNoBatteryNotificationsEnable");
        CheckBoxPreference started = (CheckBoxPreference) screen.findPreference("CkbPrefStartCharging");
        // On first open every summary comes from the defaults: Celsius, 30 percent, red light,
        // Yoda sound, black skin, medium font, English (United States), and the start-of-charge
        // sound on.
        assertEquals("Celsius (°C)", temp.getSummary());
        assertEquals("Warns below 30 percent", level.getSummary());
        assertEquals("Light colour: Red", led.getSummary());
        assertEquals("Sound type: Yoda", sound.getSummary());
        assertEquals("Black", screen.findPreference("LstPrefSkinColorModified").getSummary());
        assertEquals("Medium", screen.findPreference("LstPrefFontSize").getSummary());
        assertEquals("English (United States)", screen.findPreference("LstPrefLocale").getSummary());
        assertEquals("A sound plays when charging starts", started.getSummary());

        // Each choice passes through the preference's change listener before the value is stored,
        // as a tap would; temperature value 2 is Fahrenheit, skin 3 is green and font "24" is a
        // size.
        choose(temp, "2");
        choose(screen.findPreference("LstPrefSkinColorModified"), "3");
        choose(screen.findPreference("LstPrefFontSize"), "24");
        choose(sound, "robot");
        assertEquals("Fahrenheit (°F)", temp.getSummary());
        assertEquals("Green", screen.findPreference("LstPrefSkinColorModified").getSummary());
        assertEquals("Sound type: Robot", sound.getSummary());

        // a box plays its sound as it is ticked
        choose(started, false);
        // The player's last path is the robot start-of-charge tone, matching the sound type chosen
        // just above.
        assertEquals("No sound when charging starts", started.getSummary());
        assertEquals(tone(R.raw.robot_charging_started), Mp3Player.getPath());

        // the low-battery box enables its options
        choose(warn, false);
        // With the warning box off, its summary shows the off text and the level and light lists
        // that depend on it are disabled.
        assertEquals("No warning when the battery runs low", warn.getSummary());
        assertFalse(level.isEnabled());
        assertFalse(led.isEnabled());

        // Closing settings and bringing the tabs back through restart and resume is what refreshes
        // the status tab with the new values.
        settings.pause().stop().destroy();
        tabs.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // 31.2 °C in Fahrenheit is 31.2 × 9 / 5 + 32 = 88.16, shown to one decimal as 88.2.
        assertEquals("88.2 °F", text(R.id.txt_main_battery_temp_data));
        // The chosen "24" comes back as a 24 pixel text size at the test's screen density; the
        // delta allows for float rounding.
        assertEquals(24, ((TextView) status().findViewById(R.id.txt_main_battery_level_data)).getTextSize(), 0.01);
        // The green skin only has to move the background off black; its exact colour is not
        // checked.
        assertNotEquals(Color.BLACK, ((ColorDrawable) status().findViewById(R.id.layout_main).getBackground()).getColor());
    }

    /** what a tap on a list entry or a box does */
    private static void choose(android.preference.Preference preference, Object value) {
        // Calls the listener directly and stores the value only when the listener accepts it; a
        // ListPreference must get a String and anything else must be a CheckBoxPreference given a
        // Boolean, or the casts fail.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue((String) value);
            else ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
        // Idles so that any sound or refresh the listener posted has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreMenuOpensAboutAndAsksBeforeSubscribingAndRecommending() {
        IxneZoTabActivity activity = start(57, CHARGING, AC);
        // the action bar's menu is the status tab's
        RoboMenu options = new RoboMenu(app);
        // onCreatePanelMenu returns true when the menu is to be shown, and it fills the given
        // RoboMenu with the items.
        assertTrue(activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, options));
        assertEquals("Settings", options.findItem(SETTINGS).getTitle().toString());

        menu(ABOUT);
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen's first content child is the text view holding the app name and
        // version.
        TextView aboutText = (TextView) ((ViewGroup) Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("IxneZo 1.0", aboutText.getText().toString());

        // no: nothing is sent
        menu(SUBSCRIBE);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        menu(SUBSCRIBE);
        // Confirming starts a chooser, and the send intent is wrapped inside it as EXTRA_INTENT.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("subscribe@ixnezo.club", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Application Name: IxneZo"));
        // A cancelled result is delivered to the status activity, which then shows the reminder
        // toast.
        shadowOf(status()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.SUBSCRIBE_MESSAGE_REMINDER), ShadowToast.getTextOfLatestToast());

        // Changing the application's non-localized label shows that the recommend texts take the
        // app name from the label at run time, here with a non-ASCII letter.
        app.getApplicationInfo().nonLocalizedLabel = "IxneZö";
        menu(RECOMMEND);
        answer(DialogInterface.BUTTON_POSITIVE);
        chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have a look at IxneZö", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I use IxneZö to watch my battery. Get it from Google Play: https://play.google.com/store/apps/details?id=club.ixnezo",
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(status()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You can recommend IxneZö any time from the menu.", ShadowToast.getTextOfLatestToast());
    }

    private static void answer(int button) {
        // Takes the most recently shown AlertDialog, clicks the given button and idles, so the
        // click's result has happened before the caller checks.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification lowBatteryNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1, the low-battery warning's id, or null when
        // none is showing.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void chargingPlaysToastsAndBringsTheStartOnlyOnTheChangeAndLowBatteryWarnsOnce() {
        // Starting while discharging makes the next charging broadcast a change of state.
        start(50, DISCHARGING, 0);
        host.sendBattery(51, CHARGING, AC, 312, 4123, GOOD);
        // The change plays the Yoda start tone, the default sound type, shows a toast and restarts
        // IxneZoActivity with REORDER_TO_FRONT, bringing it forward rather than making a new one.
        assertEquals(tone(R.raw.yoda_charging_started), Mp3Player.getPath());
        assertEquals("Charging started", ShadowToast.getTextOfLatestToast());
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(IxneZoActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Resetting the toasts lets the next check see whether another one was shown.
        ShadowToast.reset();
        // Going from 51 to 52 while still charging is no change of state, so neither a toast nor a
        // start follows.
        host.sendBattery(52, CHARGING, AC, 312, 4123, GOOD);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // FULL at 100% counts as charging completed, with its own tone, toast and start.
        host.sendBattery(100, FULL, AC, 312, 4123, GOOD);
        assertEquals(tone(R.raw.yoda_charging_completed), Mp3Player.getPath());
        assertEquals("Charging completed", ShadowToast.getTextOfLatestToast());
        assertEquals(IxneZoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 30% does not warn under the default threshold of 30; 29% posts the notification.
        host.sendBattery(30, DISCHARGING, 0, 312, 4123, GOOD);
        assertNull(lowBatteryNotification());
        host.sendBattery(29, DISCHARGING, 0, 312, 4123, GOOD);
        Notification low = lowBatteryNotification();
        assertEquals("Battery low: please connect the charger.", low.tickerText.toString());
        assertEquals(android.net.Uri.parse(tone(R.raw.yoda_running_low_in_battery)), low.sound);
        assertEquals(4, low.vibrate.length);
        assertEquals(Color.RED, low.ledARGB);
        // The service's static flag marks the warning as given; climbing back to 30% clears it.
        assertTrue(IxneZoBackgroundService.isWarned());
        host.sendBattery(30, DISCHARGING, 0, 312, 4123, GOOD);
        assertFalse(IxneZoBackgroundService.isWarned());

        // once charging removed it, the next warning has the chosen light and no vibration
        host.sendBattery(31, CHARGING, AC, 312, 4123, GOOD);
        assertNull(lowBatteryNotification());
        // Light value 3 gives blue, and with the vibrate box off the next warning carries no
        // vibration pattern.
        pref("LstPrefLEDModified", "3");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CkbPrefVibrate", false).commit();
        host.sendBattery(20, DISCHARGING, 0, 312, 4123, GOOD);
        low = lowBatteryNotification();
        assertEquals(Color.BLUE, low.ledARGB);
        assertNull(low.vibrate);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTimerLogsTheLevelAndTheLogTabDrawsTheRows() {
        IxneZoTabActivity activity = start(57, CHARGING, AC);
        // Waits on the host until the provider holds exactly one row, the first sample the app's
        // timer logs.
        host.waitFor(() -> rows() == 1);
        try (Cursor cursor = app.getContentResolver().query(BatteryLevelProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // That row carries the level 57 from the broadcast sent before the launch.
            assertEquals(57, cursor.getInt(cursor.getColumnIndex(BatteryLevelProvider.LEVEL)));
        }
        activity.getTabHost().setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        BatteryLogGraphActivity log = (BatteryLogGraphActivity) activity.getCurrentActivity();
        // The chart is the first child of the log activity's content view.
        SimpleLineChart chart = (SimpleLineChart) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
        String line = app.getString(R.string.chart_legend_battery_state);
        assertEquals(1, chart.getLines(line).getTimeValues().length);
        // With one sample only a point and the legend entry are green; this count is the baseline.
        int pointAndLegend = greenPixels(chart);

        // a row as the timer stores it, then its call
        ContentValues next = DataNode.getBatteryLevelTrackingNode(System.currentTimeMillis(), 80);
        app.getContentResolver().insert(BatteryLevelProvider.CONTENT_URI, next);
        // The static refresh reloads the chart from the provider, which now has two samples and so
        // a line.
        BatteryLogGraphActivity.refreshLogGraph();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, chart.getLines(line).getTimeValues().length);
        int withSegment = greenPixels(chart);
        // The segment between the two samples must add more than 20 green pixels to the baseline;
        // the message shows both counts when it fails.
        assertTrue(pointAndLegend + " then " + withSegment, withSegment > pointAndLegend + 20);
        // the base's legend entry stands below the axis with the line's
        assertEquals(0, pixels(chart, chart.getHeight() / 2, c -> c == Color.LTGRAY));
        assertTrue(pixels(chart, chart.getHeight(), c -> c == Color.LTGRAY) > 0);
        // A transparent base leaves the green count unchanged, so the base itself draws none of
        // the green.
        chart.setBase(new SimpleBase(Color.TRANSPARENT, line));
        assertEquals(withSegment, greenPixels(chart));
    }

    @Test
    public void theChartsZoneOffsetCountsSummerTime() {
        // The default zone is shared by the whole process, so it is saved here and put back in
        // finally.
        TimeZone before = TimeZone.getDefault();
        // one of the two keeps summer time on any day
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        if (!zone.inDaylightTime(new Date())) zone = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(zone);
        try {
            // getOffset at the current instant includes the summer hour, so Util.getGMTOffset must
            // too: Berlin in summer gives 7,200,000 ms, not its raw 3,600,000.
            assertEquals(zone.getOffset(System.currentTimeMillis()), Util.getGMTOffset());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** the line's green, in its three shades */
    private static int greenPixels(android.view.View chart) {
        // Counts pixels with red and blue at zero and green at least 230 of 255 over the chart's
        // full height.
        return pixels(chart, chart.getHeight(), c -> Color.red(c) == 0 && Color.blue(c) == 0 && Color.green(c) >= 230);
    }

    /** the pixels of the rows above "rows" whose colour matches */
    private static int pixels(android.view.View chart, int rows, IntPredicate colour) {
        // Draws the chart into a fresh ARGB bitmap of its laid-out size; real pixels come only
        // under the NATIVE graphics mode set on the calling test, and a zero width or height makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(picture));
        int count = 0;
        // Scans every column but only rows 0 to rows - 1, so passing half the height checks the
        // top half.
        for (int x = 0; x < picture.getWidth(); x++)
            for (int y = 0; y < rows; y++)
                if (colour.test(picture.getPixel(x, y))) count++;
        return count;
    }

    private int rows() {
        // Counts every row in the battery-level provider; the timer test waits on this count.
        try (Cursor cursor = app.getContentResolver().query(BatteryLevelProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}

/*
 * Robolectric tests that open the settings fragment from the activity's options menu, change
 * preferences by tapping rows and dialog entries, and check what the rest of the program does with
 * the values: notification text and icon, the window's keep-screen-on flag, the ad strip, starting
 * on charging, minimum volume, the low-battery warning and sleep time. Battery states and power
 * broadcasts go in through the Host helper, and every MediaPlayer shadow the program creates is
 * collected so playback can be checked. openSettings must run before click, choose or summary,
 * because it sets the settings field they read; back pops that fragment, and several effects are
 * only checked after it.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import club.ixnezo.fragments.SettingsFragment;
import club.ixnezo.utils.SoundManager;

import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The settings screen, reached from the action bar menu, and what the program does with its values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The application from RuntimeEnvironment, shared with the program under test, so prefs reads
     * the same default preferences it writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final Host host = new Host();
    /**
     * Filled by the create listener installed in setUp, in creation order. Cleared by hand where
     * only later players should count.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<IxneZoActivity> controller;
    private IxneZoActivity activity;
    /**
     * Null until openSettings runs; it then holds the fragment in android.R.id.content.
     */
    private SettingsFragment settings;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration with no preparation delay, so players can
        // prepare and start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A discharging 50 % battery before the activity exists, so the first screen and
        // notification are built from a known state.
        battery(50, false);
        controller = Robolectric.buildActivity(IxneZoActivity.class).setup();
        activity = controller.get();
        // Blocks until a sound is selected, because name() casts that item and playback checks
        // need it.
        host.waitFor(() -> SoundManager.getSelectedSoundNotificationItem() != null);
    }

    @After
    public void tearDown() {
        // The create listener is static in ShadowMediaPlayer; clearing it keeps this instance's
        // players list from being filled by later tests.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void temperatureUnitChangesSummaryNotificationAndBatteryScreen() {
        openSettings();
        // Entry 0 of the unit list is the default, stored as "1".
        assertEquals("Celsius (°C)", settings.findPreference(App.PREFS_KEY_TEMP_UNIT()).getSummary().toString());

        // Entry 1 stores "2". The battery sent in setUp has temperature 300, which BatteryManager
        // gives in tenths of a degree Celsius: 30.0 °C is 30 × 9 / 5 + 32 = 86 °F.
        choose(App.PREFS_KEY_TEMP_UNIT(), 1);

        assertEquals("Fahrenheit (°F)", settings.findPreference(App.PREFS_KEY_TEMP_UNIT()).getSummary().toString());
        assertEquals("2", prefs.getString(App.PREFS_KEY_TEMP_UNIT(), null));
        String fahrenheit = app.getString(R.string.unit_temp_fahrenheit);
        // The notification is rebuilt off the main thread, so this waits for the new unit before
        // the exact text is checked.
        host.waitFor(() -> notificationText(R.id.notification_subtitle_left).endsWith(fahrenheit));
        assertEquals("86.0 " + fahrenheit, notificationText(R.id.notification_subtitle_left));
        back();
        // The battery screen is only checked after back, and it shows the value without the ".0"
        // the notification uses.
        assertEquals(fahrenheit, ((TextView) activity.findViewById(R.id.stateUnitTemp)).getText().toString());
        assertEquals("86", ((TextView) activity.findViewById(R.id.stateValueTemp)).getText().toString());
    }

    @Test
    public void keepScreenOnAppliesWhenLeavingSettings() {
        openSettings();
        // Entry 1 turns the flag on and entry 0 turns it off; neither is checked until the
        // settings fragment is popped.
        choose(App.PREFS_KEY_KEEP_SCREEN_ON(), 1);
        back();
        assertTrue(keepsScreenOn());

        openSettings();
        choose(App.PREFS_KEY_KEEP_SCREEN_ON(), 0);
        back();
        assertFalse(keepsScreenOn());
    }

    @Test
    public void keepScreenOnWhileChargingFollowsThePlugOnResume() {
        openSettings();
        // Entry 2 follows the charger: the battery from setUp is discharging, so the flag stays
        // off.
        choose(App.PREFS_KEY_KEEP_SCREEN_ON(), 2);
        back();
        assertFalse(keepsScreenOn());

        battery(50, true);
        // Only the pause and resume after the plug-in make the activity set the flag.
        controller.pause().resume();
        assertTrue(keepsScreenOn());
    }

    @Test
    public void notificationIconHiddenAndColouredAppliedAtOnce() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification so the checks below see a change, not a notification
        // that has not been posted yet.
        host.waitFor(() -> !notificationText(R.id.notification_title).isEmpty());
        openSettings();
        choose(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), 0);
        host.runServices();
        // Entry 0 removes the notification altogether.
        assertEquals(0, shadowOf(nm).size());

        choose(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), 2);
        // The drawable name carries the same 50 as the battery level sent in setUp.
        int coloured = app.getResources().getIdentifier("ic_notification_color_50", "drawable", app.getPackageName());
        host.waitFor(() -> shadowOf(nm).size() == 1 && shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId() == coloured);
        assertEquals(coloured, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
        // Entry 2 of the icon list is stored as "3".
        assertEquals("3", prefs.getString(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), null));
    }

    @Test
    public void startAppOnChargingOffAndOn() {
        prefs.edit().putBoolean(App.PREFS_KEY_SLEEP_TIME(), false).commit();
        openSettings();
        click(App.PREFS_KEY_START_APP_ON_CHARGING());
        assertFalse(prefs.getBoolean(App.PREFS_KEY_START_APP_ON_CHARGING(), true));
        // Drains intents started earlier, so a null below means the plug-in itself started
        // nothing.
        clearStartedActivities();
        plugIn();
        assertNull(shadowOf(app).getNextStartedActivity());

        click(App.PREFS_KEY_START_APP_ON_CHARGING());
        assertTrue(prefs.getBoolean(App.PREFS_KEY_START_APP_ON_CHARGING(), false));
        // A discharging state and a disconnect broadcast come first, so the plug-in that follows
        // is a new connection.
        battery(50, false);
        host.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        plugIn();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(IxneZoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void adProviderIsSavedAndTheStripReloadsOnResume() {
        openSettings();
        choose(App.PREFS_KEY_AD_PROVIDER(), 2);
        // Entry 2 of the provider list is stored as "15".
        assertEquals("15", prefs.getString(App.PREFS_KEY_AD_PROVIDER(), null));
        back();

        controller.pause().resume();
        // Two idle seconds on the main looper let the strip build its banner after the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup strip = activity.findViewById(R.id.adContainer);
        assertEquals(1, strip.getChildCount());
        assertTrue(strip.getChildAt(0) instanceof MoPubView);
    }

    @Test
    public void aKeptAmazonBannerReloadsAgainAfterTheSettingsChange() {
        for (int i = 0; i < 2; i++) {
            // the second choice of Amazon, while its banner waits paused, keeps that banner
            openSettings();
            choose(App.PREFS_KEY_AD_PROVIDER(), 1);
            back();
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            controller.resume();
        }
        // Counts requests up to the end of the loop; a further 40 idle seconds must add at least
        // one.
        long requests = amazonRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(amazonRequests() > requests);
    }

    private static long amazonRequests() {
        // Only log lines equal to that exact message count.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().filter(l -> l.msg.equals("Ad requested {Provider=Amazon}")).count();
    }

    @Test
    public void minimumVolumeSliderSummaryAndPlayback() {
        // Sleep time is turned off because, as the sleep-time test shows, it holds back sounds;
        // otherwise the playback below would depend on the hour the test runs.
        prefs.edit().putBoolean(App.PREFS_KEY_SLEEP_TIME(), false).commit();
        openSettings();
        // The default stored value 0.75 is shown as "75%", followed by a line of explanation.
        assertTrue(summary("PREFS_KEY_MINIMUM_VOLUME").startsWith("75%\n"));

        click("PREFS_KEY_MINIMUM_VOLUME");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox onOff = dialog.findViewById(R.id.onOffCheckbox);
        assertEquals(View.VISIBLE, onOff.getVisibility());
        // The checkbox is shown and checked because the minimum volume is on by default.
        assertTrue(onOff.isChecked());
        ((SeekBar) dialog.findViewById(R.id.slider_preference_seekbar)).setProgress(40);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The seek bar's progress is stored as a fraction: 40 becomes 0.4f.
        assertEquals(0.4f, prefs.getFloat("PREFS_KEY_MINIMUM_VOLUME", 0), 0.001f);
        assertTrue(summary("PREFS_KEY_MINIMUM_VOLUME").startsWith("40%\n"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        plugIn();
        assertTrue(startedPlayer());
        // The music stream is raised from 1 to the stored fraction of its maximum, rounded; with a
        // maximum of 15 that is round(6.0) = 6.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click("PREFS_KEY_MINIMUM_VOLUME");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.onOffCheckbox)).setChecked(false);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // When the feature is off, the percentage line is replaced by the not-activated text.
        assertEquals(app.getString(R.string.text_not_activated) + "\n" + app.getString(R.string.settings_summary_minimum_volume),
                summary("PREFS_KEY_MINIMUM_VOLUME"));
    }

    @Test
    public void sliderIsDisabledWhenMinimumVolumeIsOff() {
        // The on/off flag has its own key next to the float value.
        prefs.edit().putBoolean("PREFS_KEY_MINIMUM_VOLUME_ON", false).commit();
        openSettings();
        click("PREFS_KEY_MINIMUM_VOLUME");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.findViewById(R.id.slider_preference_seekbar).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.onOffCheckbox)).setChecked(true);
        // The checkbox enables the seek bar at once, before any button is pressed.
        assertTrue(dialog.findViewById(R.id.slider_preference_seekbar).isEnabled());
    }

    @Test
    public void lowBatteryWarningAndSleepTimeDialogsDriveTheService() {
        openSettings();
        // The default threshold is 15 %.
        assertTrue(summary("PREFS_KEY_BATTERY_LOW_PERCENTAGE").startsWith("15%"));
        click("PREFS_KEY_BATTERY_LOW_PERCENTAGE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker);
        // The picker offers at most 50 %.
        assertEquals(50, picker.getMaxValue());
        picker.setValue(30);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Stored as an int, not as a fraction like the minimum volume.
        assertEquals(30, prefs.getInt("PREFS_KEY_BATTERY_LOW_PERCENTAGE", 0));
        assertTrue(summary("PREFS_KEY_BATTERY_LOW_PERCENTAGE").startsWith("30%"));

        // sleep time from this hour to the next: the warning at 30 % is held back with a toast
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Sleep time is on by default, so its dialog opens with the checkbox checked.
        click(App.PREFS_KEY_SLEEP_TIME());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.sleepTimeCheckbox)).isChecked());
        ((NumberPicker) dialog.findViewById(R.id.fromPicker)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.toPicker)).setValue((hour + 1) % 24);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The hours are written without leading zeros, and % 24 wraps the end hour; for example,
        // at 23 the summary starts "23:00 - 0:00".
        assertTrue(summary(App.PREFS_KEY_SLEEP_TIME()).startsWith(hour + ":00 - " + (hour + 1) % 24 + ":00\n"));
        ShadowToast.reset();
        // A discharging level at the new 30 % threshold, inside the sleep window, starts no player
        // and shows the toast instead.
        battery(30, false);
        assertFalse(startedPlayer());
        assertEquals(app.getString(R.string.toast_sleep_time, name()), ShadowToast.getTextOfLatestToast());

        // sleep time off: the next warning at 30 % plays
        click(App.PREFS_KEY_SLEEP_TIME());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.sleepTimeCheckbox)).setChecked(false);
        // Unchecking the box hides the hour pickers.
        assertEquals(View.GONE, dialog.findViewById(R.id.timePickerContainer).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(summary(App.PREFS_KEY_SLEEP_TIME()).startsWith(app.getString(R.string.text_not_activated) + "\n"));
        // Plugging in moves the level back to 50 % before the next report at 30 %.
        plugIn();
        // Cleared after the plug-in, so only a player started by the 30 % report can satisfy the
        // check.
        players.clear();
        battery(30, false);
        assertTrue(startedPlayer());
    }

    @Test
    public void cancelledLowBatteryDialogKeepsTheValue() {
        openSettings();
        click("PREFS_KEY_BATTERY_LOW_PERCENTAGE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(40);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the stored value unset, so the 15 passed to getInt is what
        // comes back, and the summary keeps 15 %.
        assertEquals(15, prefs.getInt("PREFS_KEY_BATTERY_LOW_PERCENTAGE", 15));
        assertTrue(summary("PREFS_KEY_BATTERY_LOW_PERCENTAGE").startsWith("15%"));
    }

    @Test
    public void defaultsOfTheScreenMatchThoseTheProgramReads() {
        // Only opening the screen happens before these reads, so the values below are what the
        // screen has stored as defaults.
        openSettings();
        assertEquals("1", prefs.getString(App.PREFS_KEY_TEMP_UNIT(), null));
        assertEquals("2", prefs.getString(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), null));
        assertEquals("1", prefs.getString(App.PREFS_KEY_KEEP_SCREEN_ON(), null));
        assertEquals("1", prefs.getString(App.PREFS_KEY_AD_PROVIDER(), null));
        assertTrue(prefs.getBoolean(App.PREFS_KEY_START_APP_ON_CHARGING(), false));
        assertTrue(prefs.getBoolean(App.PREFS_KEY_TRACK_BATTERY_STATE(), false));
        assertEquals(0.75f, prefs.getFloat("PREFS_KEY_MINIMUM_VOLUME", 0), 0.001f);
        assertTrue(summary(App.PREFS_KEY_SLEEP_TIME()).startsWith("23:00 - 7:00\n"));
    }

    // --- helpers ---

    private void openSettings() {
        // The menu is built and selected by hand; both calls must return true for the settings
        // item to be handled.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        // Idling lets the fragment transaction commit, so findFragmentById sees the new fragment.
        idle();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(settings.isResumed());
    }

    /** what Activity.onBackPressed does first (Robolectric's shadow of it only finishes) */
    private void back() {
        // Must find an entry on the back stack to pop, and afterwards android.R.id.content must be
        // empty.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));
    }

    /** a tap on the preference's row */
    private void click(String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by object identity with the fragment's Preference, not by key or
            // title.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                // A null view is passed because only the position and id matter to the list's
                // item-click handling.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the key's preference has no row in the list adapter.
        throw new AssertionError("no row for " + key);
    }

    /** picks an entry of a list preference's dialog */
    private void choose(String key, int entry) {
        click(key);
        // Clicks the entry at that index in the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
        // Idle settles the main thread; runServices then lets services react to the new value
        // before the caller checks the result.
        host.runServices();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        // Each button used here must close its dialog.
        assertFalse(dialog.isShowing());
    }

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    private void battery(int level, boolean plugged) {
        // Plugged means charging on AC, and unplugged means discharging with no plug. Temperature
        // 300 (30.0 °C), voltage 4000 and good health are fixed.
        host.sendBattery(level, plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING,
                plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0, 300, 4000, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    private void plugIn() {
        battery(50, true);
        // The battery state is sent before the connect broadcast, so a receiver that reads it sees
        // a charging battery at 50 %.
        host.send(new Intent(Intent.ACTION_POWER_CONNECTED));
    }

    /**
     * True if any player collected so far is in STARTED state, not just the newest.
     */
    private boolean startedPlayer() {
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    private String name() {
        // The cast fails with ClassCastException when the selected item is not a VoiceItemRes.
        return app.getString(((SoundManager.VoiceItemRes) SoundManager.getSelectedSoundNotificationItem()).resName);
    }

    private void clearStartedActivities() {
        // getNextStartedActivity removes the intent it returns, so the empty loop runs until the
        // queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String notificationText(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1000.
        Notification notification = shadowOf(nm).getNotification(1000);
        // An empty string instead of null lets waitFor conditions poll before anything is posted.
        if (notification == null || notification.contentView == null) {
            return "";
        }
        // The RemoteViews are inflated into a throwaway FrameLayout so their TextViews can be
        // read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

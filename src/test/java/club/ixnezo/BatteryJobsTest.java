/*
 * Drives the program's battery side under Robolectric: each test sends battery broadcasts through
 * Host, then reads what the service, the notification manager, the databases, the log and the
 * views show. Preferences are written with commit before the broadcast or check that must see
 * them, and Host.waitFor is used wherever a result arrives later. Each sound lasts 200 ms under
 * the shadow media player, and each test starts only once SoundManager reports it is initialized.
 * Sound plays are counted from log lines tagged FlurryAgent, and opened screens from the shadow
 * application's queue of started activities.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import club.ixnezo.rewards.RewardsDBAdapter;
import club.ixnezo.state.BatteryState;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.SoundManager;

import com.amazon.device.ads.AdLayout;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import placeholder.ads.PlaceholderBanner;

/** The battery jobs, from the program's start: service, notification, tracking, voices, battery screen, ad strip. */
@RunWith(RobolectricTestRunner.class)
public class BatteryJobsTest {

    /**
     * Shorthands for the BatteryManager constants passed to Host.sendBattery, whose arguments are
     * level, status, plugged, temperature in tenths of a degree (312 is 31.2 °C), voltage in mV
     * and health.
     */
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int FULL = BatteryManager.BATTERY_STATUS_FULL;
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int GOOD = BatteryManager.BATTERY_HEALTH_GOOD;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Every data source reports a 200 ms duration and no preparation delay, so each sound ends
        // quickly.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The voice checks read SoundManager's selected item, so nothing runs before it is ready.
        host.waitFor(SoundManager::isInitialized);
    }

    /**
     * Picks the put call by the value's runtime type; String, Boolean and Integer have their own,
     * and anything else is cast to Long, so a value of another type throws ClassCastException.
     */
    private void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putLong(key, (Long) value);
        // commit writes synchronously, so the broadcast or check that follows already sees the new
        // value.
        editor.commit();
    }

    /**
     * Returns the first notification the shadow manager has recorded, or null when none is posted.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private String notificationText(int id) {
        // Inflates the notification's custom RemoteViews into a throwaway FrameLayout parent; this
        // throws if no notification is posted.
        View view = notification().contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private long played(String event) {
        // A prefix match: it counts every FlurryAgent line that starts with the play message for
        // this event, whatever follows it.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().filter(l -> l.msg.startsWith("Sound Notification Played: " + event)).count();
    }

    @Test
    public void serviceFollowsTheBatteryInItsNotification() {
        host.sendBattery(57, CHARGING, AC, 312, 4123, GOOD);
        BatteryState state = BatteryStateService.getLatestBatteryState(app);
        assertEquals(57, state.getBatteryLevelInPercent());
        assertTrue(state.isPlugged());
        // The notification and its custom view appear after the broadcast, so both are awaited.
        host.waitFor(() -> notification() != null && notification().contentView != null);
        assertEquals("Charging (AC) 57%", notificationText(R.id.notification_title));
        assertEquals("31.2 °C", notificationText(R.id.notification_subtitle_left));
        assertEquals("4123 mV", notificationText(R.id.notification_subtitle_middle));
        // Only the prefix is fixed here; the time estimate after it is not checked.
        assertTrue(notificationText(R.id.notification_subtitle_right).startsWith("0% in "));
        int plainIcon = notification().getSmallIcon().getResId();
        // The plain small icon is the drawable named after the level, here ic_notification_57.
        assertEquals(app.getResources().getIdentifier("ic_notification_57", "drawable", app.getPackageName()), plainIcon);

        // Unit "2" is Fahrenheit: 31.2 × 9/5 + 32 = 88.16, shown as 88.2. Icon mode "3" picks the
        // colored drawable for the same level.
        pref(App.PREFS_KEY_TEMP_UNIT(), "2");
        pref(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), "3");
        BatteryStateService.triggerBatteryStateCheck(app);
        // The check is handled later, so the test waits until the unit has changed before
        // asserting.
        host.waitFor(() -> notificationText(R.id.notification_subtitle_left).endsWith("°F"));
        assertEquals("88.2 °F", notificationText(R.id.notification_subtitle_left));
        assertEquals(app.getResources().getIdentifier("ic_notification_color_57", "drawable", app.getPackageName()),
                notification().getSmallIcon().getResId());

        // Icon mode "1" takes the notification away once runServices has let the service act.
        pref(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), "1");
        BatteryStateService.triggerBatteryStateCheck(app);
        host.runServices();
        assertNull(notification());
    }

    @Test
    public void trackingAddsARowPerLevelStepAndPowerEvent() {
        // a row's time is its second (of the wall clock), which is unique: a second passes between the events
        host.sendBattery(50, DISCHARGING, 0, 300, 4000, GOOD);
        later();
        host.sendBattery(50, DISCHARGING, 0, 305, 4000, GOOD);
        host.sendBattery(49, DISCHARGING, 0, 300, 3990, GOOD);
        later();
        host.sendBattery(49, CHARGING, AC, 300, 3990, GOOD);
        host.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        later();
        host.sendBattery(49, DISCHARGING, 0, 300, 3990, GOOD);
        later();
        host.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Seven broadcasts make four rows, so not every broadcast adds one; the service's count is
        // right at once, while the database rows are awaited.
        assertEquals(4, BatteryStateService.getTrackingEntriesCount());
        host.waitFor(() -> rows() == 4);
        assertEquals(4, rows());

        later();
        // With tracking off, the step down to 48 adds no entry.
        pref(App.PREFS_KEY_TRACK_BATTERY_STATE(), false);
        host.sendBattery(48, DISCHARGING, 0, 300, 3980, GOOD);
        assertEquals(4, BatteryStateService.getTrackingEntriesCount());
    }

    /**
     * First waits until every counted entry is in the database, then sleeps 1100 ms, more than a
     * second, so the next row gets a later second.
     */
    private void later() {
        host.waitFor(() -> BatteryStateService.getTrackingEntriesCount() == rows());
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A fresh adapter per count, closed again, so no database handle outlives the call.
     */
    private long rows() {
        BatteryStateDBAdapter db = new BatteryStateDBAdapter(app);
        long rows = db.getRowCount();
        db.close();
        return rows;
    }

    @Test
    public void voicesPlayOnChargingAndLowBattery() {
        // Sleep time off, so the plays below are not replaced by the sleep-time toast.
        pref(App.PREFS_KEY_SLEEP_TIME(), false);
        assertEquals("mollie", SoundManager.getSelectedSoundNotificationItem().nameUnique);

        host.sendBattery(60, CHARGING, AC, 300, 4100, GOOD);
        host.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Charging plays the start voice once and also opens IxneZoActivity, as start-on-charging
        // has not been turned off yet in this test.
        assertEquals(1, played("Started"));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(IxneZoActivity.class.getName(), shown.getComponent().getClassName());

        host.sendBattery(100, FULL, AC, 300, 4200, GOOD);
        // The same full state sent twice still plays Completed once.
        host.sendBattery(100, FULL, AC, 300, 4200, GOOD);
        assertEquals(1, played("Completed"));

        // With start-on-charging off the voice still plays, but no activity is started.
        pref(App.PREFS_KEY_START_APP_ON_CHARGING(), false);
        host.sendBattery(90, CHARGING, AC, 300, 4100, GOOD);
        host.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(2, played("Started"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // At 15% the low voice plays with no dialog; at 10% it plays again and
        // LowBatteryDialogActivity is started.
        host.sendBattery(15, DISCHARGING, 0, 300, 3700, GOOD);
        assertEquals(1, played("Low"));
        assertNull(shadowOf(app).getNextStartedActivity());
        host.sendBattery(10, DISCHARGING, 0, 300, 3600, GOOD);
        assertEquals(2, played("Low"));
        assertEquals(LowBatteryDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void insideTheSleepTimeTheToastShowsInstead() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pref("PREFS_KEY_SLEEP_TIME_FROM", hour);
        // The window runs from this hour to the next, wrapping to 0 when the hour is 23, so the
        // current time lies inside it.
        pref("PREFS_KEY_SLEEP_TIME_TO", (hour + 1) % 24);
        host.sendBattery(60, CHARGING, AC, 300, 4100, GOOD);
        host.send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Inside the window nothing plays and the toast shows instead.
        assertEquals(0, played("Started"));
        assertEquals("Sleep time: Mollie stays silent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installingSwapitAddsItsRewardOnce() {
        host.sendBattery(60, DISCHARGING, 0, 300, 4100, GOOD);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:la.swapit"));
        // The same install broadcast sent twice still leaves one reward event.
        host.send(added);
        host.send(added);
        RewardsDBAdapter rewards = new RewardsDBAdapter(app);
        assertEquals(1, rewards.getEventCount(RewardsDBAdapter.REWARDS.SWAPIT_INSTALL));
        rewards.close();
    }

    private IxneZoActivity startActivity() {
        // The battery state goes out first so the screen has values; then setup builds the
        // activity and five seconds of main looper time pass.
        host.sendBattery(57, CHARGING, AC, 312, 4123, GOOD);
        IxneZoActivity activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /** animation frames: the main looper's tasks one by one (idleFor does not deliver them here) */
    private static void runTasksUntil(java.util.function.BooleanSupplier condition) {
        // At most 5000 tasks, so a condition that never holds still ends the loop and the
        // assertion after it fails.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void batteryScreenShowsTheStateFlipsTilesAndOpensTheSoundPage() {
        // Manual mode with brightness 128 of 255, which the screen shows as 50 percent.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 128);
        IxneZoActivity activity = startActivity();
        View root = activity.getWindow().getDecorView();
        assertEquals("57", text(root, R.id.stateValueLevel));
        assertEquals("charging", text(root, R.id.stateValuePlugged));
        // 31.2 °C is shown without its decimal.
        assertEquals("31", text(root, R.id.stateValueTemp));
        assertEquals("°C", text(root, R.id.stateUnitTemp));
        assertEquals("4123", text(root, R.id.stateValueVoltage));
        assertEquals("mV", text(root, R.id.stateUnitVoltage));
        assertEquals("50", text(root, R.id.stateValueBrightness));
        assertEquals(Build.MODEL, text(root, R.id.stateValueDeviceName));
        assertEquals("LI-ION", text(root, R.id.stateValueBatteryTechnology));

        View temp = root.findViewById(R.id.stateContainerTemp);
        View tempBack = root.findViewById(R.id.stateContainerTempMinMax);
        assertEquals(View.VISIBLE, temp.getVisibility());
        // A click flips the temperature tile to its min/max side and records that the flip hint
        // was seen; after more frames it flips back.
        temp.performClick();
        runTasksUntil(() -> temp.getVisibility() == View.GONE);
        assertEquals(View.GONE, temp.getVisibility());
        assertEquals(View.VISIBLE, tempBack.getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_KEY_FLIP_HINT", true));
        runTasksUntil(() -> temp.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, temp.getVisibility());

        pref(App.PREFS_KEY_TEMP_UNIT(), "2");
        // The next broadcast shows the unit change: 88.16 °F appears as 88.
        host.sendBattery(57, CHARGING, AC, 312, 4123, GOOD);
        assertEquals("88", text(root, R.id.stateValueTemp));
        assertEquals("°F", text(root, R.id.stateUnitTemp));

        // The sound tile moves the pager to page 0.
        root.findViewById(R.id.stateContainerSound).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    private View banner(IxneZoActivity activity) {
        ViewGroup ads = activity.findViewById(R.id.adContainer);
        // First child of the ad container, or null when no banner was added.
        return ads.getChildCount() == 0 ? null : ads.getChildAt(0);
    }

    @Test
    public void adStripShowsTheChosenProvidersBanner() {
        IxneZoActivity activity = startActivity();
        View banner = banner(activity);
        // With the default provider the strip holds an AdLayout.
        assertTrue(banner instanceof AdLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // a round trip through the other pages keeps the strip's banner
        for (int page : new int[]{6, 1}) {
            activity.switchToFragment(page, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(banner(activity) instanceof AdLayout);

        // Provider "15" in a newly started activity gives a MoPubView.
        pref(App.PREFS_KEY_AD_PROVIDER(), "15");
        assertTrue(banner(startActivity()) instanceof MoPubView);
    }

    @Test
    public void aFailedAdFallsBackToTheProgramsOwnBanner() {
        host.sendBattery(57, CHARGING, AC, 312, 4123, GOOD);
        IxneZoActivity activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad fails; after 120 s of looper time the strip holds the
        // program's own TextView banner, not the placeholder.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        View banner = banner(activity);
        assertNotNull(banner);
        assertTrue(banner instanceof TextView && !(banner instanceof PlaceholderBanner));
    }

    @Test
    public void noAdsWhileTheyAreDisabled() {
        // Ads disabled for the next 60 s leave the container empty.
        pref("PREFS_KEY_ADS_DISABLED_UNTIL", System.currentTimeMillis() + 60000L);
        assertNull(banner(startActivity()));
    }
}

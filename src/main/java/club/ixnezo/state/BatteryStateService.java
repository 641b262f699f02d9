/*
 * Keeps one process-wide BatteryState snapshot up to date from ACTION_BATTERY_CHANGED data and
 * sends each change to registered Handlers as Messages. Start intents go through onStartCommand
 * into handleIntent, which dispatches on the action. Battery updates refresh the shared state,
 * redraw a custom ongoing notification and play voice sounds at thresholds. Level and power events
 * are written to a tracking database on worker threads that share one partial wake lock. A map of
 * installed non-system apps is kept alongside, and is used to count running tasks and services for
 * the state. onCreate must run before any intent is handled, because prefs, the DB adapter and the
 * notification fields are set there.
 */
package club.ixnezo.state;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import club.ixnezo.App;
import club.ixnezo.IxneZoActivity;
import club.ixnezo.LowBatteryDialogActivity;
import club.ixnezo.R;
import club.ixnezo.rewards.RewardsDBAdapter;
import club.ixnezo.utils.BatteryStateUtil;
import club.ixnezo.utils.SoundManager;
import club.ixnezo.utils.Util;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Runs as a started service returning START_STICKY; onBind returns null, so other components reach
 * it only through start intents, the static accessors and the handler registry.
 */
public class BatteryStateService extends Service {

    /**
     * Custom actions handled in handleIntent: the battery-check action is sent by
     * triggerBatteryStateCheck, the brightness action by MyContentObserver, and ACTION_FIRST_RUN
     * shares the branch used for boot completion.
     */
    public static final String ACTION_TRIGGER_BATTERY_CHECK = "ACTION_TRIGGER_BATTERY_CHECK";
    public static final String ACTION_BRIGHTNESS_CHANGED = "ACTION_BRIGHTNESS_CHANGED";
    public static final String ACTION_FIRST_RUN = "ACTION_FIRST_RUN";
    /**
     * The same id names the channel created on API 26+ and is passed to every
     * NotificationCompat.Builder, so the notification always posts to that channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_battery_stats";
    /**
     * Matched, ignoring case, during the full scan in checkInstalledApps; the flag it sets is only
     * ever set to true in this class.
     */
    public static final String PACKAGE_AMAZON_STORE = "com.amazon.mShop.android";

    /**
     * Used by handlers to get notified about battery state changes
     */
    public static final int MESSAGE_BATTERY_STATE_CHANGED = 1;
    /**
     * Message.what codes for notifyHandlers. obj carries batteryState for 1, the boxed Long
     * dbEntryCount for 2 and the boxed Boolean isScreenOn for 4; codes 3 and 5 carry no obj.
     */
    public static final int MESSAGE_DB_INSERTION = 2;
    public static final int MESSAGE_CONNECTIVITY_CHANGED = 3;
    public static final int MESSAGE_SCREEN_ON_OFF_CHANGED = 4;
    public static final int MESSAGE_USER_PRESENT = 5;

    /**
     * The same id is used for startForeground, notify and cancel, so all three act on one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1000;

    private static final String TAG = "BatteryStateService";

    /**
     * Monitor that serializes the DB inserts made by the worker threads of
     * saveToDB(TRACKING_EVENT).
     */
    private static final Object syncObject = new Object();
    /**
     * Single shared instance, created lazily by getCurrentBatteryState and then changed in place,
     * so holders of the reference see later updates; null until the first battery intent is read.
     */
    private static BatteryState batteryState;
    /**
     * Weak references, so a registered Handler does not keep its owner alive; cleared entries are
     * pruned in notifyHandlers and unregisterBatteryStateHandler.
     */
    private static List<WeakReference<Handler>> handlers = new ArrayList<>();
    /**
     * Seeded from the DB row count in onCreate, then incremented once per queued insert, before
     * the insert thread has finished.
     */
    private static long dbEntryCount;
    private static boolean isAmazonStoreInstalled = false;
    /**
     * Starts as true and is then set by the screen on/off actions before handlers are notified.
     */
    private static boolean isScreenOn = true;
    /**
     * Package name to label, for non-system apps. It is volatile because checkInstalledApps swaps
     * in a whole new map from a worker thread.
     */
    private static volatile Map<String, String> installedApps = new ConcurrentHashMap<>();
    /**
     * Rebuilt by checkRunningApps on each battery-state read; only their sizes go into
     * BatteryState.
     */
    private static Map<String, String> runningTasks = new HashMap<>();
    private static Map<String, String> runningServices = new HashMap<>();
    /**
     * One reference-counted partial wake lock shared by all worker threads, created lazily in
     * getLock.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;
    /**
     * notifyManager and notifyBuilder are non-null only while the notification is enabled;
     * updateNotification treats a null builder as meaning the notification is off.
     */
    private NotificationManager notifyManager;
    private NotificationCompat.Builder notifyBuilder;
    private SharedPreferences prefs;
    private BatteryStateDBAdapter batteryStateDBAdapter;
    private BatteryStateReceiver batteryStateReceiver;
    private MyContentObserver brightnessObserver;

    public BatteryStateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // prefs is loaded first because createOrDeleteNotification and everything dispatched later
        // read it.
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // open tracking DB
        batteryStateDBAdapter = new BatteryStateDBAdapter(this);
        // Seeds the counter so milestone checks in saveToDB(TRACKING_EVENT) continue from the rows
        // already stored.
        dbEntryCount = batteryStateDBAdapter.getRowCount();

        // configure notification
        createOrDeleteNotification();

        // register broadcast receivers

        // battery state changes
        batteryStateReceiver = new BatteryStateReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current value as
        // soon as it is registered, not only on the next change.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        registerReceiver(batteryStateReceiver, filter);

        // installed items changes
        IntentFilter filterPackages = new IntentFilter();
        // Package broadcasts carry a package: URI, and a filter with no data scheme would not
        // match them; this is why they get their own filter with addDataScheme.
        filterPackages.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterPackages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filterPackages.addDataScheme("package");
        registerReceiver(batteryStateReceiver, filterPackages);

        // screen on/off and other
        IntentFilter filterTaskChanged = new IntentFilter();
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, so they
        // are registered here rather than declared statically.
        filterTaskChanged.addAction(Intent.ACTION_SCREEN_ON);
        filterTaskChanged.addAction(Intent.ACTION_SCREEN_OFF);
        filterTaskChanged.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(batteryStateReceiver, filterTaskChanged);

        // register brightness changes
        brightnessObserver = new MyContentObserver(null);
        // Both the brightness level and the brightness mode URIs are watched by one observer,
        // without descendants. Its onChange only restarts the service with
        // ACTION_BRIGHTNESS_CHANGED, so the work happens in handleIntent.
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                false, brightnessObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                false, brightnessObserver);

        // The scan runs asynchronously. Until it finishes, installedApps may be empty, and
        // checkRunningApps then returns early and leaves the running counts unchanged.
        checkInstalledApps();
    }

    /**
     * Creates or deletes the notification depending on user settings
     */
    public void createOrDeleteNotification() {
        // Preference value "1" hides the notification. Any other value, including the default "2",
        // shows it, and "3" selects the icon variant passed as the boolean to
        // getBatteryLevelNotificationIcon.
        if (prefs.getString(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), "2")
                .equals("1")) {
            // The null check makes hiding idempotent: with no builder, a second "1" call does
            // nothing. Manager and builder are cleared together.
            if (notifyBuilder != null) {
                notifyBuilder = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                notifyManager.cancel(NOTIFICATION_ID);
                notifyManager = null;
            }
        } else {
            // getNotificationChannel returns null when the channel doesn't exist, so the
            // low-importance, silent channel is created only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // notification channels exist since API 26
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    NotificationChannel mChannel =
                            new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Battery Stats", NotificationManager.IMPORTANCE_LOW);
                    mChannel.setDescription("Displays battery stats of the device.");
                    // Configure the notification channel.
                    mChannel.enableLights(false);
                    mChannel.enableVibration(false);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            // A fresh builder is made on every call, so a battery-check intent after a preference
            // change picks up the new icon style.
            notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Intent resultIntent = new Intent(this, IxneZoActivity.class);
            // NEW_TASK together with CLEAR_TASK makes a tap open the activity in a fresh task,
            // replacing any existing task of the app.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(resultPendingIntent);
            // batteryState is passed as it is; it can still be null when this runs from onCreate
            // before any battery intent was read.
            notifyBuilder.setSmallIcon(BatteryStateUtil.getBatteryLevelNotificationIcon(batteryState, getApplicationContext(),
                    prefs.getString(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), "2").equals("3")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+, startForeground binds the notification to the service as its
                // foreground notification. Below that, a plain notify posts it and the service
                // stays in the background.
                startForegroundService(new Intent(this, BatteryStateService.class));
                startForeground(NOTIFICATION_ID, notifyBuilder.build());
            } else {
                notifyManager.notify(NOTIFICATION_ID, notifyBuilder.build());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system recreates the service after it is killed and may redeliver
        // a null intent; handleIntent ignores null intents and null actions.
        super.onStartCommand(intent, flags, startId);

        handleIntent(intent);

        return START_STICKY;
    }

    /**
     * Only ACTION_BATTERY_CHANGED uses the extras of the intent it receives; the other battery
     * branches re-read the sticky broadcast through updateBatteryState(Context).
     */
    protected void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                notifyHandlers(MESSAGE_CONNECTIVITY_CHANGED);
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The state is refreshed first because checkLowBatterySound and saveToDB both read
                // the new percentage.
                updateBatteryState(intent); // update current battery state (notify handlers since this is just the update intent)
                checkLowBatterySound();
                saveToDB(intent.getAction());
            } else if (intent.getAction().equals(ACTION_TRIGGER_BATTERY_CHECK)) {
                // The notification is recreated before the refresh, so updateNotification draws
                // with the current preference.
                createOrDeleteNotification();
                updateBatteryState(getApplicationContext()); // update battery state if charging state has changed
            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                updateBatteryState(getApplicationContext()); // update current battery state (notify handlers)
                saveToDB(intent.getAction());
                // Clearing the low-battery flags while plugged in lets both warnings fire again on
                // the next discharge. checkStartedSound runs after the refresh, so isBatteryFull
                // reflects the new reading.
                resetLowBatterySoundState();
                checkStartedSound();
                checkDisplayApp();
                // Each plug or unplug, and boot, stores the current time and level as a new
                // baseline under the performance timer keys.
                resetPerformanceTimer();
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                updateBatteryState(getApplicationContext()); // update current battery state (notify handlers)
                saveToDB(intent.getAction());
                // Clearing the full flag lets the completed sound play once more after the next
                // full charge.
                resetChargingCompletedSoundState();
                resetPerformanceTimer();
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                updateBatteryState(getApplicationContext()); // update current battery state (notify handlers)
                // Only logs the current percentage as an analytics event; the low-battery sounds
                // are driven by the percentage checks in checkLowBatterySound instead.
                trackBatteryLowPercentageValue();
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().equals(ACTION_FIRST_RUN)) {
                // After boot or first run, all three played flags are cleared, so every sound can
                // fire again.
                resetAllSoundStates();
                updateBatteryState(getApplicationContext()); // update current battery state (notify handlers)
                resetPerformanceTimer();
            } else if (intent.getAction().equals(ACTION_BRIGHTNESS_CHANGED)) {
                updateBrightnessState(getApplicationContext()); // update current brightness state (notify handlers)
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // EXTRA_REPLACING is true during an app update, so updates are not counted as an
                // install or a removal. For data "package:com.example.app",
                // getEncodedSchemeSpecificPart yields "com.example.app".
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && intent.getData() != null) {
                    String packageName = intent.getData().getEncodedSchemeSpecificPart();
                    checkSwapitInstall(packageName);
                    addInstalledApp(packageName);
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && intent.getData() != null) {
                    String packageName = intent.getData().getEncodedSchemeSpecificPart();
                    removeInstalledApp(packageName);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // The flag is stored before notifying, so the Boolean placed in message.obj is the
                // new value.
                isScreenOn = true;
                notifyHandlers(MESSAGE_SCREEN_ON_OFF_CHANGED);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
                notifyHandlers(MESSAGE_SCREEN_ON_OFF_CHANGED);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                notifyHandlers(MESSAGE_USER_PRESENT);
            }
        }
    }

    /**
     * commit writes synchronously, so the flag is cleared before any later check in the same
     * dispatch reads it.
     */
    private void resetChargingCompletedSoundState() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFS_KEY_SOUND_PLAYED_FULL", false);
        editor.commit();
    }

    private void resetLowBatterySoundState() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW", false);
        editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW_SECOND", false);
        editor.commit();
    }

    private void resetAllSoundStates() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFS_KEY_SOUND_PLAYED_FULL", false);
        editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW", false);
        editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW_SECOND", false);
        editor.commit();
    }

    /**
     * When power is connected to a battery that already reads full, no started sound is played.
     */
    private void checkStartedSound() {
        if (!batteryState.isBatteryFull()) {
            playSound(SoundManager.SOUND_TYPE.CHARGING_STARTED);
        }
    }

    private void checkCompletedSound() {
        // Runs on every battery update through updateBatteryState. The played flag is committed
        // before playSound, so the sound fires once per plug session, and is not retried if sleep
        // time or settings then suppress it.
        if (batteryState.isPlugged() && batteryState.isBatteryFull() && !prefs.getBoolean("PREFS_KEY_SOUND_PLAYED_FULL", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PREFS_KEY_SOUND_PLAYED_FULL", true);
            editor.commit();
            playSound(SoundManager.SOUND_TYPE.CHARGING_COMPLETED);
        }
    }

    private void checkLowBatterySound() {
        // Warnings are considered only while unplugged, and only on exact matches. With the
        // default threshold of 15, the first fires when the level reads exactly 15. At a reading
        // of 10, the first condition fails, so the else branch plays the second warning, if it is
        // enabled (default true), and opens the dialog activity.
        if (!batteryState.isPlugged()) {
            // low battery sound = first warning
            if (!prefs.getBoolean("PREFS_KEY_SOUND_PLAYED_LOW", false)
                    && prefs.getInt("PREFS_KEY_BATTERY_LOW_PERCENTAGE", 15) == batteryState.getBatteryLevelInPercent()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW", true);
                editor.commit();
                playSound(SoundManager.SOUND_TYPE.BATTERY_LOW);
            }
            // low battery sound = first warning + second warning
            else if (!prefs.getBoolean("PREFS_KEY_SOUND_PLAYED_LOW_SECOND", false)
                    && prefs.getBoolean("PREFS_KEY_BATTERY_LOW_PERCENTAGE_SECOND", true)
                    && 10 == batteryState.getBatteryLevelInPercent()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREFS_KEY_SOUND_PLAYED_LOW_SECOND", true);
                editor.commit();
                playSound(SoundManager.SOUND_TYPE.BATTERY_LOW);
                displayTSADialog();
            }
        }
    }

    private void checkDisplayApp() {
        // Defaults to true, so the main activity is opened on each power connection unless the
        // user turns this off.
        if (prefs.getBoolean(App.PREFS_KEY_START_APP_ON_CHARGING(), true)) {
            displayApp();
        }
    }

    private void trackBatteryLowPercentageValue() {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("Percentage", String.valueOf(batteryState.getBatteryLevelInPercent()));
        FlurryAgent.logEvent("Battery Low Warning", dataMap);
    }

    private void resetPerformanceTimer() {
        // Skipped while no state exists. prefs is loaded here if still null, so a call before
        // onCreate has set it would not fail on prefs.
        if (batteryState != null) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("PREFS_KEY_PERFORMANCE_TIMER_TIME", System.currentTimeMillis());
            editor.putInt("PREFS_KEY_PERFORMANCE_TIMER_LEVEL", batteryState.getBatteryLevelInPercent());
            editor.commit();
        }
    }

    private void updateBatteryState(Context context) {
        // registerReceiver with a null receiver registers nothing and just returns the current
        // sticky battery intent, or null if there is none, in which case nothing is updated.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            updateBatteryState(batteryStatus);
        }
    }

    /**
     * Order matters: the state is filled first, then handlers get the same object, the
     * notification is redrawn from it, and the completed sound is checked against it.
     */
    private synchronized void updateBatteryState(Intent batteryStatus) {
        getCurrentBatteryState(getApplicationContext(), batteryStatus);
        notifyHandlers(MESSAGE_BATTERY_STATE_CHANGED);
        updateNotification();
        checkCompletedSound();
    }

    private synchronized void updateBrightnessState(Context context) {
        // If the brightness mode setting is missing, the exception skips both setters and leaves
        // the previous values; the level reading reuses the mode variable. Handlers are notified
        // in either case.
        if (batteryState != null) {
            int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            try {
                mode = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                batteryState.setDisplayBrightnessOnAuto(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                batteryState.setDisplayBrightness(mode);
            } catch (Settings.SettingNotFoundException e) {
            }
            notifyHandlers(MESSAGE_BATTERY_STATE_CHANGED);
        }
    }

    public static BatteryState getLatestBatteryState(Context context) {
        // Reads the sticky broadcast only when no state exists yet. After that, the cached object
        // is returned as it is, with values from the service's last update.
        if (batteryState == null) {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                getCurrentBatteryState(context, batteryStatus);
            }
        }
        return batteryState;
    }

    private static void getCurrentBatteryState(Context context, Intent batteryStatus) {
        // Missing integer extras default to -1, or to the UNKNOWN constants for status and health,
        // and are stored as they are.
        if (batteryState == null) {
            batteryState = new BatteryState(context);
        }
        batteryState.setChargingState(batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
        batteryState.setPluggedState(batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        batteryState.setBatteryLevel(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        batteryState.setBatteryScale(batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        batteryState.setBatteryTechnology(batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
        batteryState.setBatteryVoltage(batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        // The extra is in tenths of a degree Celsius. The cast happens before the division, so 287
        // becomes 28.7f rather than 28; a missing extra gives -0.1f.
        float temp = (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10;
        batteryState.setBatteryTemp(temp);
        batteryState.setBatteryHealth(batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));

        // Same brightness read as in updateBrightnessState, so a fresh state also carries the
        // brightness mode and level.
        int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            mode = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            batteryState.setDisplayBrightnessOnAuto(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            batteryState.setDisplayBrightness(mode);
        } catch (Settings.SettingNotFoundException e) {
        }
        // Running apps are refreshed before the counts are copied, so the task and service sizes
        // match this reading.
        checkRunningApps(context);
        batteryState.setInstalledApps(installedApps.size());
        batteryState.setRunningTasks(runningTasks.size());
        batteryState.setRunningServices(runningServices.size());

        // calculate new min max values if required
        batteryState.calculateNewMinMax(context);
    }

    /**
     * Plays a sound if appropriate conditions are met
     */
    private void playSound(SoundManager.SOUND_TYPE type) {
        Timber.d("*** k *** playSound() #1");

        // check requirements
        SoundManager.VoiceItem item = SoundManager.getSelectedSoundNotificationItem();
        // Nothing plays unless this sound type is switched on and a voice item is selected.
        if (SoundManager.isSoundNotificationTypeOn(type) && item != null) {

            // sleep time?
            if (prefs.getBoolean(App.PREFS_KEY_SLEEP_TIME(), true)) {
                // play sound if not within sleep-time
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Hours are 0 to 23. In the non-wrapping case, for example 1 to 6, hour 3 is
                // muted. With the default 23 to 7, hoursInFirst is 1: hour 2 maps to 3, which is
                // below 8, so it is muted; hour 12 maps to 13 and plays; hour 23 maps to 0 and is
                // muted. Equal bounds take the else branch, and every hour maps below 24, so every
                // hour is muted.
                int sleepFrom = prefs.getInt("PREFS_KEY_SLEEP_TIME_FROM", 23);
                int sleepTo = prefs.getInt("PREFS_KEY_SLEEP_TIME_TO", 7);
                if (sleepFrom < sleepTo) {
                    if (hour >= sleepFrom && hour < sleepTo) {
                        playSleepTimeToast(item);
                        return;
                    }
                } else {
                    int hoursInFirst = 24 - sleepFrom;
                    int hoursInSecond = (hour + hoursInFirst) % 24;
                    if (hoursInSecond >= 0 && hoursInSecond < (sleepTo + hoursInFirst)) {
                        playSleepTimeToast(item);
                        return;
                    }
                }
            }

            MediaPlayer mediaPlayer = null;
            String flurryText = "";
            // Recorded voices play from file paths. If setDataSource or the synchronous prepare
            // throws, the player is released and set to null, so nothing plays. flurryText stays
            // empty in this branch.
            if (item.getFormat() == SoundManager.SOUND_FORMAT.RECORD) {
                SoundManager.VoiceItemRecord itemRecord = (SoundManager.VoiceItemRecord) item;
                try {
                    // check types to get correct voice path
                    // create Media Player and set playable voice file
                    mediaPlayer = new MediaPlayer();
                    switch (type) {
                        case BATTERY_LOW:
                            mediaPlayer.setDataSource(itemRecord.pathSoundLow);
                            break;
                        case CHARGING_STARTED:
                            mediaPlayer.setDataSource(itemRecord.pathSoundStarted);
                            break;
                        case CHARGING_COMPLETED:
                            mediaPlayer.setDataSource(itemRecord.pathSoundCompleted);
                            break;
                    }
                    mediaPlayer.prepare();
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } else {
                // predefined voice, choose correct resource item
                int resId = 0;
                SoundManager.VoiceItemRes itemRes = (SoundManager.VoiceItemRes) item;
                switch (type) {
                    case BATTERY_LOW:
                        resId = itemRes.resSoundLow;
                        flurryText = "Low";
                        break;
                    case CHARGING_STARTED:
                        resId = itemRes.resSoundStarted;
                        flurryText = "Started";
                        break;
                    case CHARGING_COMPLETED:
                        resId = itemRes.resSoundCompleted;
                        flurryText = "Completed";
                        break;
                }
                // create media player from the resource
                mediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
            }
            // finally play sound only if not null
            if (mediaPlayer != null) {
                // The current music volume is captured before any minimum-volume raise, so both
                // the completion and focus-loss paths can restore it.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                final AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                final int volume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);

                final MediaPlayer mediaPlayer_f = mediaPlayer;

                // set audio focus, will be abandoned as soon as playback has been completed
                final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        try {
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                if (mediaPlayer_f.isPlaying()) mediaPlayer_f.pause();
                            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                if (!mediaPlayer_f.isPlaying()) {
                                    mediaPlayer_f.seekTo(0);
                                    mediaPlayer_f.start();
                                }
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                mediaPlayer_f.stop();
                                mediaPlayer_f.reset();
                                mediaPlayer_f.release();
                            }
                        } catch (IllegalStateException e) {
                            // player already released, focus is given up below
                        } finally {
                            // give up audio focus and restore the previous volume
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                amanager.abandonAudioFocus(this);
                                amanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            }
                        }
                    }
                };

                // release media player + audio focus if done playing
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        amanager.abandonAudioFocus(afChangeListener);
                        amanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                });

                // MAY_DUCK asks other audio to lower its volume rather than stop while the short
                // clip plays.
                int result = amanager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                // If focus is denied, the prepared player is released without being started. The
                // analytics event below is still logged.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // set minimum volume as defined in settings and as required
                    int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    boolean minimumVolumeOn = prefs.getBoolean("PREFS_KEY_MINIMUM_VOLUME_ON", true);
                    // Worked example: with max 15 and the default 0.75, minimumVolumeInPercent is
                    // 75 and requestedVolume is 15 / 100 * 75 = 11.25. A current volume of 8 is
                    // raised to round(11.25) = 11. A SecurityException from setStreamVolume is
                    // swallowed, and playback goes on at the current volume.
                    int minimumVolumeInPercent = Math.round(prefs.getFloat("PREFS_KEY_MINIMUM_VOLUME", 0.75f) * 100);
                    if (minimumVolumeOn) {
                        float actualVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float requestedVolume = maxVolume / 100f * minimumVolumeInPercent;
                        if (actualVolume < requestedVolume) {
                            try {
                                amanager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(requestedVolume), 0);
                            } catch (SecurityException e) {
                            }
                        }
                    }

                    mediaPlayer.start();
                    Timber.d("playing sound now");
                } else {
                    mediaPlayer.release();
                }
                // The event name ends in Low, Started or Completed for bundled voices, and in an
                // empty suffix for recordings.
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("Item", item.nameUnique);
                FlurryAgent.logEvent("Sound Notification Played: " + flurryText, dataMap);
            }
        }
    }

    private void playSleepTimeToast(SoundManager.VoiceItem item) {
        // A recording falls back to a default string when it has no name. A resource voice uses
        // its name resource. Any other format leaves the name empty in the toast.
        String name = "";
        if (item.getFormat() == SoundManager.SOUND_FORMAT.RECORD) {
            SoundManager.VoiceItemRecord itemRecord = (SoundManager.VoiceItemRecord) item;
            if (itemRecord.name != null) {
                name = itemRecord.name;
            } else {
                name = getApplicationContext().getResources().getString(R.string.name_sound_my_voices_my_voice);
            }
        } else if (item.getFormat() == SoundManager.SOUND_FORMAT.RES) {
            SoundManager.VoiceItemRes itemRes = (SoundManager.VoiceItemRes) item;
            name = getApplicationContext().getResources().getString(itemRes.resName);
        }
        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_sleep_time, name), Toast.LENGTH_LONG).show();
    }

    private synchronized void notifyHandlers(int state) {
        // The loop runs backwards, so removing a dead entry by index doesn't skip the next one.
        // Each handler gets its own Message from the pool, because one Message can be sent only
        // once.
        for (int idx = handlers.size() - 1; idx >= 0; --idx) {
            Handler handler = handlers.get(idx).get();
            if (handler == null) {
                handlers.remove(idx);
            } else {
                Message message = Message.obtain();
                message.what = state;
                if (state == MESSAGE_BATTERY_STATE_CHANGED) {
                    message.obj = batteryState;
                } else if (state == MESSAGE_DB_INSERTION) {
                    message.obj = dbEntryCount;
                } else if (state == MESSAGE_SCREEN_ON_OFF_CHANGED) {
                    message.obj = isScreenOn;
                }
                handler.sendMessage(message);
            }
        }
    }

    private void checkSwapitInstall(String packageName) {
        // check for swapit installation
        if ("la.swapit".equalsIgnoreCase(packageName)) {
            if (!prefs.getBoolean("PREFS_KEY_SWAPIT_INSTALLED", false)) {
                // update DB
                RewardsDBAdapter rewardsDBAdapter = new RewardsDBAdapter(getApplicationContext());
                rewardsDBAdapter.addHistory(RewardsDBAdapter.REWARDS.SWAPIT_INSTALL);
                rewardsDBAdapter.close();

                // store in preferences
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("PREFS_KEY_SWAPIT_INSTALLED", true);
                prefsEditor.apply();

                // flurry
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("Action", "Installed");
                FlurryAgent.logEvent("Swapit Promotion", dataMap);
            }
        }
    }

    private void displayApp() {
        Intent myActivity = new Intent(BatteryStateService.this, IxneZoActivity.class);
        // NEW_TASK is needed to start an activity from a service context, which has no task of its
        // own.
        myActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myActivity);
        FlurryAgent.logEvent("Main activity shown from background");
    }

    private void displayTSADialog() {
        // Started from the second low-battery warning, with NEW_TASK for the same reason as in
        // displayApp.
        Intent tsaActivity = new Intent(BatteryStateService.this, LowBatteryDialogActivity.class);
        tsaActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(tsaActivity);
    }

    private void updateNotification() {
        // A null builder triggers one recreation attempt. If the preference still hides the
        // notification, the builder stays null and nothing is drawn.
        if (notifyBuilder == null) {
            createOrDeleteNotification();
        }

        if (notifyBuilder == null) {
            return;
        }

        // Each call builds the RemoteViews on a new thread, reading the shared batteryState and
        // mutating the shared builder from there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Using RemoteViews to bind custom layouts into Notification
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_item);

                // set title
                String title = Util.capitalizeAll(getResources().getString(BatteryStateUtil.getPluggedText(batteryState)));
                // A battery that is both plugged and full gets the discharging label, so the
                // charging label shows only while charge is still rising.
                if (batteryState.isPlugged() && !batteryState.isBatteryFull()) {
                    title += " " + getResources().getString(R.string.notification_label_charging, getResources().getString(BatteryStateUtil.getChargingText(batteryState)), batteryState.getBatteryLevelInPercent());
                } else {
                    title += " " + getResources().getString(R.string.notification_label_discharging, batteryState.getBatteryLevelInPercent());
                }

                views.setImageViewResource(R.id.notification_icon, R.drawable.notification_gauge);
                views.setImageViewResource(R.id.notification_icon_overlay, BatteryStateUtil.getBatteryLevelNotificationIndicator(batteryState, getApplicationContext()));
                views.setTextViewText(R.id.notification_title, title);
                views.setTextViewText(R.id.notification_level, String.valueOf(batteryState.getBatteryLevelInPercent()));

                // The temperature unit is stored as a string. "2" selects Fahrenheit, and any
                // other number, including the default "1", is labelled Celsius.
                int unitTemp = Integer.valueOf(prefs.getString(App.PREFS_KEY_TEMP_UNIT(), "1"));

                views.setImageViewResource(R.id.notification_subtitle_left_icon, R.drawable.ic_notification_temperature);
                views.setTextViewText(R.id.notification_subtitle_left, batteryState.getBatteryTemp(unitTemp)
                        + " " + getResources().getString((unitTemp == 2 ? R.string.unit_temp_fahrenheit
                        : R.string.unit_temp_celsius)));

                views.setImageViewResource(R.id.notification_subtitle_middle_icon, R.drawable.ic_notification_voltage);
                views.setTextViewText(R.id.notification_subtitle_middle, batteryState.getBatteryVoltage()
                        + " " + getResources().getString(R.string.unit_millivolt));

                views.setImageViewResource(R.id.notification_subtitle_right_icon, R.drawable.ic_notification_performance);
                views.setTextViewText(R.id.notification_subtitle_right,
                        getResources().getString(R.string.notification_label_performance,
                                BatteryStateUtil.getPerformanceLevel(prefs, batteryState), BatteryStateUtil.getPerformanceTime(getApplicationContext(), prefs, batteryState)));

                NotificationCompat.Builder builder = notifyBuilder
                        .setSmallIcon(BatteryStateUtil.getBatteryLevelNotificationIcon(batteryState, getApplicationContext(),
                                prefs.getString(App.PREFS_KEY_DISPLAY_NOTIFICATION_ICON(), "2").equals("3")))
                        .setOngoing(true)
                        .setContent(views);

                // Any exception from building or posting is swallowed, so a failed redraw leaves
                // the previous notification in place.
                try {
                    notifyManager.notify(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Class-level synchronized, so concurrent workers create only one lock. Being
     * reference-counted, it stays held until every acquire has a matching release.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxneZo::" + TAG);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }

    private synchronized void saveToDB(String action) {
        // Tracking defaults to on. The previous level starts at -1, so a first reading of 80 logs
        // LEVEL_INCREASE; then 80 to 79 logs LEVEL_DECREASE, and 79 to 79 logs nothing. The new
        // level is committed before the insert is queued.
        if (prefs.getBoolean(App.PREFS_KEY_TRACK_BATTERY_STATE(), true)) {
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int previousBatteryState = prefs.getInt("PREFS_KEY_PREVIOUS_BATTERY_STATE", -1);
                int currentBatteryState = batteryState.getBatteryLevelInPercent();
                if (previousBatteryState != currentBatteryState) {
                    prefs.edit().putInt("PREFS_KEY_PREVIOUS_BATTERY_STATE", currentBatteryState).commit();
                    if (currentBatteryState > previousBatteryState) {
                        saveToDB(TRACKING_EVENT.LEVEL_INCREASE);
                    } else {
                        saveToDB(TRACKING_EVENT.LEVEL_DECREASE);
                    }
                }
            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                saveToDB(TRACKING_EVENT.POWER_CONNECTED);
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                saveToDB(TRACKING_EVENT.POWER_DISCONNECTED);
            }
        }
    }

    /**
     * The insert runs off the calling thread while holding the shared wake lock, so the device
     * stays awake until the write ends. The count and the handler message go out at once, before
     * the insert finishes.
     */
    private void saveToDB(final TRACKING_EVENT eventType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = getLock(getApplicationContext());
                lock.acquire();
                try {
                    synchronized (syncObject) {
                        batteryStateDBAdapter.addEntry(batteryState, eventType, BatteryStateService.this);
                    }
                } catch (ConcurrentModificationException cme) {
                } finally {
                    // release wake lock (thread has finished)
                    if (lock.isHeld()) {
                        // Release only if held, matching the acquire above, so the reference count
                        // goes back down once per thread.
                        lock.release();
                    }
                }

            }
        }).start();
        dbEntryCount++;
        notifyHandlers(MESSAGE_DB_INSERTION);

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("Event Type", eventType.name());
        FlurryAgent.logEvent("DB Insertion", dataMap);

        // dbEntryCount rises by exactly one per call, so each power of ten from 100 to 10,000,000
        // is hit, and logged, at most once per service instance.
        if (dbEntryCount == 100
                || dbEntryCount == 1000
                || dbEntryCount == 10000
                || dbEntryCount == 100000
                || dbEntryCount == 1000000
                || dbEntryCount == 10000000) {
            FlurryAgent.logEvent("DB Insertion #" + dbEntryCount);
        }
    }

    /**
     * The value includes inserts that have been queued but may not have finished.
     */
    public static long getTrackingEntriesCount() {
        return (dbEntryCount);
    }

    /**
     * Collects the installed non-system apps and stores them in the DB
     */
    private synchronized void checkInstalledApps() {
        // The PackageManager is taken on the calling thread and used from the worker thread.
        final PackageManager pm = getPackageManager();
        // map package names of non-system apps to their labels
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = getLock(getApplicationContext());
                lock.acquire();
                try {
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    // The new map is filled before it replaces the shared one, so readers keep
                    // the old map as a consistent snapshot until the new one is complete.
                    Map<String, String> apps = new ConcurrentHashMap<>(packages.size());
                    for (ApplicationInfo app : packages) {
                        // is it a system app or not?
                        if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            apps.put(app.packageName, String.valueOf(app.loadLabel(pm)));
                        }
                        if (app.packageName.equalsIgnoreCase(PACKAGE_AMAZON_STORE)) {
                            isAmazonStoreInstalled = true;
                        }
                    }

                    // The DB receives the same map that was just published, so both reflect one
                    // scan.
                    installedApps = apps;
                    // updated DB
                    batteryStateDBAdapter.updateApps(installedApps);
                } catch (NoSuchMethodError nsme) {
                } finally {
                    // release wake lock (thread has finished)
                    if (lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }).start();
    }

    /**
     * The app is looked up after the package broadcast. NameNotFoundException, for example when
     * the app is already gone again, is only logged. Non-system apps go into the current shared
     * map and the DB.
     */
    private void addInstalledApp(final String packageName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock lock = getLock(getApplicationContext());
                lock.acquire();
                try {
                    ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

                        String appName = String.valueOf(app.loadLabel(getPackageManager()));
                        installedApps.put(app.packageName, appName);
                        // updated DB
                        batteryStateDBAdapter.addApp(packageName, appName);
                    }
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    Timber.e(e, e.toString());
                } finally {
                    // release wake lock (thread has finished)
                    if (lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }).start();
    }

    /**
     * Only the in-memory map changes here; the DB adapter is not called.
     */
    private void removeInstalledApp(String packageName) {
        installedApps.remove(packageName);
    }

    /**
     * Collects the running tasks and services that belong to installed apps
     */
    private static synchronized void checkRunningApps(Context context) {

        // With no known apps, the previous task and service maps are kept as they are, so counts
        // from the last successful read remain.
        if (installedApps.size() == 0) {
            return;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every entry. Entries are keyed by package, so two tasks or
        // services of one app count once.
        List<ActivityManager.RunningTaskInfo> runningTasksInfo = am.getRunningTasks(Integer.MAX_VALUE);
        runningTasks.clear();
        for (ActivityManager.RunningTaskInfo task : runningTasksInfo) {
            if (installedApps.containsKey(task.baseActivity.getPackageName())) {
                runningTasks.put(task.baseActivity.getPackageName(), installedApps.get(task.baseActivity.getPackageName()));
            }
        }

        // get running services
        List<ActivityManager.RunningServiceInfo> runningServicesInfo = am.getRunningServices(Integer.MAX_VALUE);
        runningServices.clear();
        for (ActivityManager.RunningServiceInfo task : runningServicesInfo) {
            if (installedApps.containsKey(task.service.getPackageName())) {
                runningServices.put(task.service.getPackageName(), installedApps.get(task.service.getPackageName()));
            }
        }
    }

    public static boolean isAmazonStoreInstalled() {
        return (isAmazonStoreInstalled);
    }

    /**
     * There is no duplicate check, so registering one handler twice delivers every message to it
     * twice until it is unregistered.
     */
    public static void registerBatteryStateHandler(Handler handler) {
        handlers.add(new WeakReference<>(handler));
    }

    public static void unregisterBatteryStateHandler(Handler handler) {
        // remove handlers that are dead (no reference) or have been removed
        for (int idx = handlers.size() - 1; idx >= 0; --idx) {
            Handler h = handlers.get(idx).get();
            if (h == null || h == handler) {
                handlers.remove(idx);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The observer and the receiver are unregistered so the system stops calling into this
        // destroyed instance, and the DB adapter is closed last.
        getContentResolver().unregisterContentObserver(brightnessObserver);
        unregisterReceiver(batteryStateReceiver);
        batteryStateDBAdapter.close();
        super.onDestroy();
    }

    /**
     * Routes through onStartCommand with the custom action, which refreshes the notification and
     * the state on the service's own instance.
     */
    public static void triggerBatteryStateCheck(Context context) {
        Intent intent = new Intent(context, BatteryStateService.class);
        intent.setAction(ACTION_TRIGGER_BATTERY_CHECK);
        context.startService(intent);
    }

    /**
     * deliverSelfNotifications returns false, so changes flagged as self-notifications are not
     * asked for. onChange only queues an intent, and the brightness read runs in handleIntent.
     */
    private class MyContentObserver extends ContentObserver {

        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Intent intent = new Intent(BatteryStateService.this, BatteryStateService.class);
            intent.setAction(ACTION_BRIGHTNESS_CHANGED);
            startService(intent);
        }
    }

    /**
     * toInt returns a fixed code from 1 to 4 that does not depend on declaration order, unlike
     * ordinal().
     */
    public enum TRACKING_EVENT {
        LEVEL_INCREASE(1), LEVEL_DECREASE(2),
        POWER_CONNECTED(3), POWER_DISCONNECTED(4);

        private final int value;

        private TRACKING_EVENT(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }
}

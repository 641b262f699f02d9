/*
 * Sets up process-wide state when the application starts and offers static helpers that other
 * classes read. onCreate stores the instance, plants a debug Timber tree, creates the voices
 * folder and records its path, starts the sound manager, registers a database listener, and starts
 * the battery service, marking the first launch only once. The preference-key getters, the lazily
 * created shared OkHttpClient and serverAddress are used from elsewhere. serverAddress reads
 * preferences through the stored instance, so it works only after onCreate has run.
 */
package club.ixnezo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import club.ixnezo.interfaces.DBAdapterListener;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.SimpleDBAdapter;
import club.ixnezo.utils.SoundManager;

import java.io.File;

import okhttp3.OkHttpClient;
import timber.log.Timber;

/**
 * The application: holds the preference keys and shared objects, and starts the sound manager and
 * the battery service.
 */
public class App extends Application {

    public enum BUILD_STORE {GOOGLE, AMAZON, GENERAL, BB10, SAMSUNG}

    public static final int OS_VERSION = Build.VERSION.SDK_INT;
    /** folder for recorded and downloaded voices */
    public static String VOICES_FOLDER_PATH;

    /**
     * Set in onCreate and used by serverAddress as the Context for reading preferences.
     */
    private static App instance;
    private static OkHttpClient httpClient;
    private static String displayedAdProvider;
    /**
     * Flattened component name of the activity last reported as resumed, or null once that
     * activity pauses.
     */
    private static String resumedActivity;

    /** Reloads the voices when the battery database reports a change; held here, since listeners are held weakly. */
    private final DBAdapterListener dbListener = new DBAdapterListener() {
        @Override
        public void onDBContentChanged(String adapterId) {
            // Only changes reported by the battery state adapter reload the voices; ids from other
            // adapters are ignored.
            if (BatteryStateDBAdapter.ID.equals(adapterId)) {
                SoundManager.onDBContentChanged(App.this);
            }
        }
    };

    public static String PREFS_KEY_DISPLAY_NOTIFICATION_ICON() {
        return "PREFS_KEY_DISPLAY_NOTIFICATION_ICON";
    }

    public static String PREFS_KEY_TEMP_UNIT() {
        return "PREFS_KEY_TEMP_UNIT";
    }

    public static String PREFS_KEY_START_APP_ON_CHARGING() {
        return "PREFS_KEY_START_APP_ON_CHARGING";
    }

    public static String PREFS_KEY_TRACK_BATTERY_STATE() {
        return "PREFS_KEY_TRACK_BATTERY_STATE";
    }

    public static String PREFS_KEY_SLEEP_TIME() {
        return "PREFS_KEY_SLEEP_TIME";
    }

    public static String PREFS_KEY_AD_PROVIDER() {
        return "PREFS_KEY_AD_PROVIDER";
    }

    public static String PREFS_KEY_KEEP_SCREEN_ON() {
        return "PREFS_KEY_KEEP_SCREEN_ON";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Timber.plant(new Timber.DebugTree());
        // mkdirs returns false when the folder already exists, so its result is not checked and
        // the path is recorded either way.
        File voices = new File(getFilesDir(), "voices");
        voices.mkdirs();
        VOICES_FOLDER_PATH = voices.getAbsolutePath();

        // Initialised before the listener is registered, because that listener forwards database
        // changes to it.
        SoundManager.init(this);
        SimpleDBAdapter.addDBAdapterListener(dbListener);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent service = new Intent(this, BatteryStateService.class);
        // The flag defaults to true, so only the very first launch sends ACTION_FIRST_RUN. commit
        // writes synchronously, so the flag is stored before the service is started.
        if (prefs.getBoolean("PREFS_KEY_FIRST_RUN", true)) {
            prefs.edit().putBoolean("PREFS_KEY_FIRST_RUN", false).commit();
            service.setAction(BatteryStateService.ACTION_FIRST_RUN);
        }
        // The service is started at every process start, with or without the first-run action.
        startService(service);
    }

    /**
     * Synchronized so that concurrent callers, such as the worker threads of RemoteTaskService,
     * end up sharing one client instead of each creating its own.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * The address the code names, or, where the setting PREFS_KEY_SERVER_ADDRESS holds one, the
     * same path on that server. Read at each call.
     */
    public static String serverAddress(String address) {
        String server = PreferenceManager.getDefaultSharedPreferences(instance).getString("PREFS_KEY_SERVER_ADDRESS", null);
        return server == null ? address : address.replaceFirst("^[a-z]+://[^/]+", server);
    }

    public static void setDisplayedAdProvider(String provider) {
        displayedAdProvider = provider;
    }

    public static void activityResumed(String name, Activity activity) {
        resumedActivity = name;
    }

    public static void activityPaused(String name) {
        // Clears the name only when the pausing activity is the one last resumed, so a late pause
        // of an older activity does not wipe a newer one's name.
        if (name.equals(resumedActivity)) {
            resumedActivity = null;
        }
    }
}

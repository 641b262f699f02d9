/*
 * Robolectric tests of the update check the activity runs against app_version.json served by
 * LocalServer from a temporary folder. Before each test the server address is stored in
 * preferences and a battery report is sent; start() then builds the activity and, when more than
 * three days have passed since the stored check time, waits until that time changes.
 * threeDaysLater moves the stored time back to open a new check window, and the tests follow which
 * dialog fragment, found by its class's simple name as tag, each start shows.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import club.ixnezo.utils.AppUpdateHandler;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check of IxneZoActivity against the local server's app_version.json. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Preference key of the last check time, in milliseconds since the epoch.
     */
    private static final String LAST_CHECK = "PREFS_KEY_APP_UPDATE_LAST_CHECK";
    /**
     * Preference key under which the last fetched JSON text is kept.
     */
    private static final String KEPT_JSON = "PREFS_KEY_APP_UPDATE_JSON";
    /**
     * The store links in the served JSON; opened intents are compared against it.
     */
    private static final String STORE = "https://store.example/ixnezo";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalServer server;
    private File versionFile;
    private SharedPreferences prefs;
    private final Host host = new Host();

    @Before
    public void startServer() throws Exception {
        versionFile = folder.newFile("app_version.json");
        server = new LocalServer(folder.newFolder("data"), versionFile);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // start(0) returns the address the activity reads from this preference before the activity
        // is built.
        prefs.edit().putString("PREFS_KEY_SERVER_ADDRESS", server.start(0)).commit();
        host.sendBattery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 312, 4123,
                BatteryManager.BATTERY_HEALTH_GOOD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** the installed version code is 1 */
    private void serve(int required, int recommended) throws Exception {
        // The installed version code is 1, so a min_version of 2 or more is above it and 1 is not.
        serve("{\"android\":{\"required\":{\"min_version\":" + required + ",\"url\":\"" + STORE + "/required\"},"
                + "\"recommended\":{\"min_version\":" + recommended + ",\"url\":\"" + STORE + "/recommended\"}}}");
    }

    private void serve(String json) throws Exception {
        Files.writeString(versionFile.toPath(), json);
    }

    /** starts the program's activity; waits until the check it starts, when one is due, has ended */
    private FragmentActivity start() {
        long before = prefs.getLong(LAST_CHECK, 0);
        FragmentActivity activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
        // 259200000 ms = 3 x 24 x 3,600,000, three days; with no stored time (0) a check is always
        // due.
        if (System.currentTimeMillis() - before > 259200000L) {
            // The finished check writes a new time, which is what ends the wait.
            host.waitFor(() -> prefs.getLong(LAST_CHECK, 0) != before);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** opens a new check window, as if three days had passed */
    private void threeDaysLater() {
        // One millisecond more than the window, so the next start counts as due.
        prefs.edit().putLong(LAST_CHECK, System.currentTimeMillis() - 259200001L).commit();
    }

    private AlertDialog dialog(FragmentActivity activity, Class<?> type) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        // Null when no fragment with that tag is present.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void checkRunsOnceInThreeDaysAndKeepsTheFetchedJson() throws Exception {
        serve(1, 1);
        // No check time is stored yet, so this start fetches and keeps the JSON.
        start();
        String kept = prefs.getString(KEPT_JSON, null);
        // The kept text must equal the served file byte for byte.
        assertEquals(new String(Files.readAllBytes(versionFile.toPath())), kept);
        long checkedAt = prefs.getLong(LAST_CHECK, 0);

        serve(1, 5);
        start();
        // Inside the window no check is awaited; the pause leaves time for a check that should not
        // happen to show up in the assertions.
        Thread.sleep(300);
        assertEquals(checkedAt, prefs.getLong(LAST_CHECK, 0));
        assertEquals(kept, prefs.getString(KEPT_JSON, null));

        threeDaysLater();
        // Malformed JSON fetched in a new window leaves the kept text as it was.
        serve("{\"android\": not json");
        start();
        assertEquals(kept, prefs.getString(KEPT_JSON, null));
    }

    @Test
    public void requiredVersionShowsDialogThatCannotBeClosed() throws Exception {
        serve(2, 1);
        start();
        // The second start, inside the window, is the one whose required dialog is examined.
        FragmentActivity activity = start();

        AlertDialog dialog = dialog(activity, AppUpdateHandler.RequiredDialogFragment.class);
        assertTrue(dialog.isShowing());
        // Back does not dismiss the required dialog.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(STORE + "/required", opened.getDataString());
        // After opening the required store link, the dialog is still showing.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void recommendedVersionShowsItsDialogOncePerCheckWindow() throws Exception {
        serve(1, 2);
        start();
        threeDaysLater();
        // The recommended dialog is looked for after the second start, which runs in a new window.
        FragmentActivity activity = start();

        AlertDialog dialog = dialog(activity, AppUpdateHandler.RecommendedDialogFragment.class);
        assertNull(dialog(activity, AppUpdateHandler.RequiredDialogFragment.class));
        // The negative button closes the dialog and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // same window: not again
        assertNull(dialog(start(), AppUpdateHandler.RecommendedDialogFragment.class));

        // A new window shows the recommended dialog again, and its positive button opens the
        // recommended link.
        threeDaysLater();
        dialog = dialog(start(), AppUpdateHandler.RecommendedDialogFragment.class);
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORE + "/recommended", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}

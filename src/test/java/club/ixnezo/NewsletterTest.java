/*
 * Runs SubscribeToUpdates against a LocalServer kept in a temporary folder, whose address is
 * stored as the server preference before the activity is built. Each subscription goes through the
 * dialog with a typed address and ends with a new toast, which is awaited in real time because the
 * answer comes back later. The server's subscriptions file is read to see what was recorded, and
 * the server is stopped after each test.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import club.ixnezo.utils.SubscribeToUpdates;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

/** SubscribeToUpdates against the local server's newsletter endpoint. */
@RunWith(RobolectricTestRunner.class)
public class NewsletterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private LocalServer server;
    private IxneZoActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer(folder.newFolder("server"), new File(LocalServer.DEFAULT_VERSION_FILE));
        // The address returned by start is written before the activity exists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFS_KEY_SERVER_ADDRESS", server.start(0)).commit();
        new Host().sendBattery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 312, 4123,
                BatteryManager.BATTERY_HEALTH_GOOD);
        activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void subscribe(String email) {
        SubscribeToUpdates dialog = new SubscribeToUpdates();
        dialog.show(activity.getFragmentManager(), "subscribe");
        idle();
        EditText input = dialog.getDialog().findViewById(R.id.emailInput);
        // no accounts on this device: the address is typed
        waitFor(() -> input.getVisibility() == View.VISIBLE);
        // An invalid address leaves the positive button disabled; a valid one enables it.
        View yes = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        input.setText("not an address");
        assertFalse(yes.isEnabled());
        input.setText(email);
        assertTrue(yes.isEnabled());
        // Toasts counted before the click, so only a newer toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        yes.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void subscriptionIsRecordedOnceAndKnownAfterwards() throws Exception {
        subscribe("ann@example.org");
        // A first subscription shows the reminder and writes the address as the file's only line.
        assertEquals(app.getString(R.string.toast_subscription_reminder), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("ann@example.org"), Files.readAllLines(server.getSubscriptionsFile().toPath()));

        // The same address again shows the success toast and adds no line.
        subscribe("ann@example.org");
        assertEquals(app.getString(R.string.toast_subscription_success, "ann@example.org"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Files.readAllLines(server.getSubscriptionsFile().toPath()).size());

        // With the server stopped the request fails; it is started again so tearDown has a running
        // server to stop.
        server.stop();
        subscribe("bob@example.org");
        assertEquals(app.getString(R.string.toast_subscription_failed), ShadowToast.getTextOfLatestToast());
        server.start(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s, running the main looper and sleeping 10 ms each round so work on
        // other threads can finish; a timeout throws.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

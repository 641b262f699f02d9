package club.ixnezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.preference.PreferenceManager;

import club.ixnezo.state.BatteryStateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The host's part under Robolectric, for the starts and the tests: sends the battery broadcasts a
 * device would send and runs the services that the programs start. The program's server
 * addresses point at the local stand-in server (stubs/localserver) on this machine.
 */
public class Host {

    /**
     * Static, so every Host in one JVM shares a single server, started once.
     */
    private static String serverAddress;

    private final Application app = RuntimeEnvironment.getApplication();
    /** the running services, by class name */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A stored address is kept, and no server is started.
        if (prefs.contains("PREFS_KEY_SERVER_ADDRESS")) {
            return;
        }
        try {
            if (serverAddress == null) {
                File data = Files.createTempDirectory("ixnezo-server").toFile();
                // Port 0 lets the system pick a free port; start returns the address to store.
                serverAddress = new LocalServer(data, new File(LocalServer.DEFAULT_VERSION_FILE)).start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // commit, not apply, so the address is written before the program reads it.
        prefs.edit().putString("PREFS_KEY_SERVER_ADDRESS", serverAddress).commit();
    }

    /** the sticky ACTION_BATTERY_CHANGED of a device; temperature in tenths of a degree Celsius */
    public void sendBattery(int level, int status, int plugged, int temperature, int voltage, int health) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // SCALE 100 makes the level a percent as it stands.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
        intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // Sticky, so code that registers later with a null receiver still gets the last battery
        // state.
        app.sendStickyBroadcast(intent);
        // The broadcast may ask for services to start; they run now.
        runServices();
    }

    /** the battery broadcast of the starts: its values from -D properties, by default charging at 57% */
    public void sendBatteryOfTheProperties() {
        sendBattery(property("level", 57), property("status", BatteryManager.BATTERY_STATUS_CHARGING),
                property("plugged", BatteryManager.BATTERY_PLUGGED_AC), property("temperature", 312),
                property("voltage", 4123), property("health", BatteryManager.BATTERY_HEALTH_GOOD));
    }

    private static int property(String name, int value) {
        // A property that is not a whole number throws NumberFormatException.
        return Integer.parseInt(System.getProperty(name, String.valueOf(value)));
    }

    /** a broadcast such as ACTION_POWER_CONNECTED */
    public void send(Intent intent) {
        app.sendBroadcast(intent);
        runServices();
    }

    /**
     * hands each service start the program asked for to its service, as the system would: created
     * on its first start, destroyed when it stops itself
     */
    public void runServices() {
        // Idle first so receivers run and queue their service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // A service is built with its first intent and created once; later starts
                    // reuse it.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // The start id is always 1.
            service.get().onStartCommand(intent, 0, 1);
            // A service that stopped itself is destroyed and dropped, so its next start creates a
            // fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
            // Work the service posted runs now and may queue more starts, which this loop picks
            // up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * starts the activity as the launcher would, then each activity it starts while it finishes, as
     * the system would; returns the one that stays
     */
    public ActivityController<? extends Activity> launch(Class<? extends Activity> launcher) {
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher).setup();
        runServices();
        // Each finishing activity must have started another; this follows the chain until one
        // stays.
        while (activity.get().isFinishing()) {
            Intent next = shadowOf(app).getNextStartedActivity();
            try {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            runServices();
        }
        return activity;
    }

    public BatteryStateService service() {
        runServices();
        // Throws NullPointerException when BatteryStateService was never started.
        return (BatteryStateService) services.get(BatteryStateService.class.getName()).get();
    }

    /** runs the main looper until the condition holds (work on the program's own threads), at most 10 s */
    public void waitFor(BooleanSupplier condition) {
        // After 10 s it returns without failing, so callers check the condition again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                // The pause gives the program's own threads time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    /** saves a picture of the view, as it draws now, to the PNG file and says where */
    public static void savePicture(View view, String path) throws IOException {
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + path);
    }
}

package club.ixnezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import club.ixnezo.state.BatteryStateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The host's part under Robolectric, for the start and the tests: sends the battery broadcasts a
 * device would send and runs the services that the program starts. The program's server
 * addresses point at the local stand-in server (stubs/localserver) on this machine.
 */
public class Host {

    private static String serverAddress;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BatteryStateService> service;

    public Host() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (prefs.contains("PREFS_KEY_SERVER_ADDRESS")) {
            return;
        }
        try {
            if (serverAddress == null) {
                File data = Files.createTempDirectory("ixnezo-server").toFile();
                serverAddress = new LocalServer(data, new File(LocalServer.DEFAULT_VERSION_FILE)).start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("PREFS_KEY_SERVER_ADDRESS", serverAddress).commit();
    }

    /** the sticky ACTION_BATTERY_CHANGED of a device; temperature in tenths of a degree Celsius */
    public void sendBattery(int level, int status, int plugged, int temperature, int voltage, int health) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
        intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        app.sendStickyBroadcast(intent);
        runServices();
    }

    /** a broadcast such as ACTION_POWER_CONNECTED */
    public void send(Intent intent) {
        app.sendBroadcast(intent);
        runServices();
    }

    /** hands each service start the program asked for to BatteryStateService, as the system would */
    public void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(BatteryStateService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public BatteryStateService service() {
        runServices();
        return service.get();
    }

    /** runs the main looper until the condition holds (work on the program's own threads), at most 10 s */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

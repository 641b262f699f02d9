package com.lanriro.ixnezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import club.ixnezo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the older version under Robolectric, its host: the device's battery broadcast is sent
 * (values from -D properties), its IxneZoActivity is set up (it starts the background service and
 * the tabs), the main looper runs, and the title, the status tab's values and a picture of the
 * window are saved. The media player plays each tone as 0.3 s long (the host's part).
 * Run: mvn test -Pstart -Dstart=StartOlderVersion [-Dlevel=57 -Dstatus=2 -Dplugged=1 -Dtemperature=312 -Dvoltage=4123 -Dhealth=2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartOlderVersion {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.sendBatteryOfTheProperties();
        // Every data source reports 300 ms long with no preparation delay, so tones finish quickly
        // in looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The launched activity must be an IxneZoTabActivity, or the cast throws.
        IxneZoTabActivity activity = (IxneZoTabActivity) host.launch(IxneZoActivity.class).get();
        // Five seconds of looper time let posted and delayed startup work run before the services
        // are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.runServices();

        View root = activity.getWindow().getDecorView();
        System.out.println("IxneZo, the older version: " + activity.getTitle());
        int[] ids = {R.id.txt_main_battery_level_data, R.id.txt_main_battery_temp_data, R.id.txt_main_battery_voltage_data,
                R.id.txt_main_battery_status_data, R.id.txt_main_battery_plugged_data, R.id.txt_main_battery_health_data,
                R.id.txt_main_device_name_data, R.id.txt_main_device_model_data, R.id.txt_main_device_id_data};
        for (int id : ids) {
            // The values live in the selected tab's activity, not in the tab host, so they are
            // looked up there.
            TextView view = activity.getCurrentActivity().findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }

        Host.savePicture(root, "target/ixnezo-older-version-start.png");
    }
}

package club.ixnezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import club.ixnezo.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Starts the program under Robolectric, its host: the App is created, the device's battery
 * broadcast is sent (values from -D properties), IxneZoActivity is shown, the main looper runs,
 * and the battery screen's values are printed and a picture of the window is saved.
 * Run: mvn test -Pstart [-Dlevel=57 -Dstatus=2 -Dplugged=1 -Dtemperature=312 -Dvoltage=4123 -Dhealth=2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() throws Exception {
        // The Host stores the server address before the program can read it.
        Host host = new Host();
        // The battery broadcast comes before the activity, so the first screen has values.
        host.sendBatteryOfTheProperties();
        // Waits at most 10 s for the sound setup.
        host.waitFor(SoundManager::isInitialized);

        IxneZoActivity activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
        // Moves the main looper's clock 5 s ahead, so delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Service starts asked for meanwhile reach their services.
        host.runServices();

        View root = activity.getWindow().getDecorView();
        // Each id must be in the shown layout; otherwise findViewById gives null and the print
        // throws.
        int[] ids = {R.id.stateValueLevel, R.id.stateValuePlugged, R.id.stateValueTemp, R.id.stateUnitTemp,
                R.id.stateValueVoltage, R.id.stateUnitVoltage, R.id.stateValueHealth, R.id.stateValueBrightness,
                R.id.stateValuePerformanceLevel, R.id.stateValuePerformanceTime, R.id.stateValueOSName,
                R.id.stateValueOSNumber, R.id.stateValueDeviceName, R.id.stateValueBatteryTechnology};
        System.out.println("IxneZo battery screen:");
        for (int id : ids) {
            TextView view = root.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }

        // The path is relative to the working directory, which is the project folder under Maven.
        Host.savePicture(root, "target/ixnezo-start.png");
    }
}

package club.ixnezo;

import club.ixnezo.state.BatteryState;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.SimpleDBAdapter;
import club.ixnezo.utils.SoundManager;

import com.lanriro.ixnezo.BatteryLogGraphActivity;
import com.lanriro.ixnezo.IxneZoStatusActivity;
import com.lanriro.ixnezo.IxneZoTabActivity;
import com.lanriro.ixnezo.sound.Mp3Player;
import com.lanriro.ixnezo.statusbar.StatusBarManager;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The App under test (Robolectric uses Test + the manifest's application class): Robolectric keeps
 * the programs' static state from test to test, so each test begins as a new process would, with it
 * cleared.
 */
public class TestApp extends App {

    /**
     * Static state is reset before super.onCreate, so the app's own setup sees it fresh.
     */
    @Override
    public void onCreate() {
        try {
            set(BatteryStateDBAdapter.class, "isInitialized", false);
            set(BatteryState.class, "isMinMaxLoaded", false);
            set(BatteryStateService.class, "batteryState", null);
            // These fields are cleared in place rather than set to null, so the same instance
            // stays in use.
            clear(SimpleDBAdapter.class, "listeners");
            clear(BatteryStateService.class, "handlers");
            clear(BatteryStateService.class, "installedApps");
            // the older version's
            set(StatusBarManager.class, "stack", null);
            set(Mp3Player.class, "mp3player", null);
            set(IxneZoStatusActivity.class, "handler", null);
            set(IxneZoTabActivity.class, "tabActivity", null);
            set(BatteryLogGraphActivity.class, "shown", null);
            // SoundManager is loaded by an earlier App only (after it set the voices folder, as the program does)
            if (App.VOICES_FOLDER_PATH != null) {
                set(SoundManager.class, "voiceCategories", null);
                set(SoundManager.class, "selectedVoiceItem", null);
                clear(SoundManager.class, "listeners");
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field stops every test at start instead of letting state leak.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Object value = field(type, name).get(null);
        // Any value that is not a Map is cast to Collection, so another type throws
        // ClassCastException.
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((Collection<?>) value).clear();
        }
    }
}

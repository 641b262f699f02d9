package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import club.ixnezo.fragments.StatisticFragment;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.state.BatteryStateService;

import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The statistics page: chart, tracking switch, entry count, CSV export, update button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticScreenTest {

    private static final int W = 400, H = 300;

    private final Context context = ApplicationProvider.getApplicationContext();
    private ActivityController<IxneZoActivity> controller;
    private ServiceController<BatteryStateService> service;
    private StatisticFragment fragment;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void chartDrawsLevelAndTemperatureWithFillAndShowsLegend() {
        long now = System.currentTimeMillis() / 1000;
        insertState(now - 20 * 3600, 50, 30);
        insertState(now - 3600, 50, 30);
        openStatistics();

        Bitmap chart = render();
        int x = W / 2;
        int levelY = lineY(chart, color(R.color.state_chart_line_color), x);
        int tempY = lineY(chart, color(R.color.temp_chart_line_color), x);
        assertTrue("both lines drawn", levelY > 0 && tempY > 0);
        assertTrue("30 °C lies below level 50 on the shared axis", tempY > levelY);
        int fill = color(R.color.state_chart_fill_below_color);
        assertTrue("level filled down to the temperature line", countNear(chart, fill, x - 10, levelY + 3, x + 10, tempY - 3) > 0.5 * 20 * (tempY - levelY - 6));
        assertEquals("nothing filled above the level line", 0, countNear(chart, fill, x - 10, levelY - 30, x + 10, levelY - 5));

        assertEquals(View.VISIBLE, view(R.id.chartLegendBatteryState).getVisibility());
        TextView legendTemp = (TextView) view(R.id.chartLegendTemperature);
        assertEquals(View.VISIBLE, legendTemp.getVisibility());
        assertTrue(legendTemp.getText().toString().contains(context.getString(R.string.unit_temp_celsius)));
    }

    @Test
    public void fahrenheitSettingLiftsTemperatureAndNamesUnit() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(App.PREFS_KEY_TEMP_UNIT(), "2").commit();
        long now = System.currentTimeMillis() / 1000;
        insertState(now - 20 * 3600, 50, 30);
        insertState(now - 3600, 50, 30);
        openStatistics();

        Bitmap chart = render();
        // 86 °F lies above level 50
        assertTrue(lineY(chart, color(R.color.temp_chart_line_color), W / 2)
                < lineY(chart, color(R.color.state_chart_line_color), W / 2));
        assertTrue(((TextView) view(R.id.chartLegendTemperature)).getText().toString()
                .contains(context.getString(R.string.unit_temp_fahrenheit)));
    }

    @Test
    public void chosenTimeFrameSetsTheRangeShown() {
        long now = System.currentTimeMillis() / 1000;
        insertState(now - 48 * 3600, 50, 30);
        insertState(now - 20 * 3600, 50, 30);
        insertState(now - 3600, 50, 30);
        openStatistics();
        int plotLeft = dimen(R.dimen.chart_margin_left), plotWidth = W - plotLeft - dimen(R.dimen.chart_margin_right);
        int level = color(R.color.state_chart_line_color);

        // last 24 hours: the line starts 20 hours back, near the left edge
        assertTrue(leftmost(render(), level) - plotLeft < plotWidth * 0.3);

        // last week: it starts 48 hours back, more than two thirds to the right
        ((Spinner) view(R.id.timeSpinner)).setSelection(2);
        waitFor(() -> leftmost(render(), level) - plotLeft > plotWidth * 0.6);
    }

    @Test
    public void newRowFromServiceRedrawsChartAndCount() {
        long now = System.currentTimeMillis() / 1000;
        insertState(now - 20 * 3600, 30, 30);
        insertState(now - 10 * 3600, 30, 30);
        startService();
        openStatistics();
        int level = color(R.color.state_chart_line_color);
        assertTrue(topmost(render(), level) > H / 2);

        sendBattery(90);
        waitFor(() -> rowCount() == 3);
        // the new row at level 90 lifts the line's end into the upper half
        waitFor(() -> topmost(render(), level) < H / 2);
        assertEquals(context.getString(R.string.text_db_entries_count, 3L), text(R.id.textDbEntriesCount));
    }

    @Test
    public void trackingToggleTurnsRecordingOffAndOn() {
        startService();
        openStatistics();
        View toggle = view(R.id.trackOnOffBtn);

        toggle.performClick();
        sendBattery(40);
        sendBattery(41);
        assertEquals(0, rowCount());
        assertEquals(context.getString(R.string.text_db_entries_count, 0L), text(R.id.textDbEntriesCount));

        toggle.performClick();
        sendBattery(42);
        waitFor(() -> rowCount() == 1);
        waitFor(() -> text(R.id.textDbEntriesCount).equals(context.getString(R.string.text_db_entries_count, 1L)));
    }

    @Test
    public void exportWritesOneCsvPerTableAndToastsFolder() throws Exception {
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long now = System.currentTimeMillis() / 1000;
        insertState(now - 3600, 77, 31);
        openStatistics();

        clickExport();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.toast_csv_export_success, "/com.lanriro.ixnezo"), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.exportBtn).isEnabled());

        File folder = new File(Environment.getExternalStorageDirectory(), "com.lanriro.ixnezo");
        String[][] expected = {
                {"states", BatteryStateDBAdapter.CSV_HEADER_STATES},
                {"sounds", BatteryStateDBAdapter.CSV_HEADER_SOUNDS},
                {"apps", BatteryStateDBAdapter.CSV_HEADER_APPS},
                {"running_tasks", BatteryStateDBAdapter.CSV_HEADER_RUNNING_TASKS},
                {"running_services", BatteryStateDBAdapter.CSV_HEADER_RUNNING_SERVICES},
        };
        for (String[] table : expected) {
            List<String> lines = Files.readAllLines(new File(folder, table[0] + ".csv").toPath());
            assertEquals(table[1], lines.get(0));
        }
        List<String> states = Files.readAllLines(new File(folder, "states.csv").toPath());
        assertEquals(2, states.size());
        assertTrue(states.get(1).startsWith("\"1\",\"" + (now - 3600) + "\",\"0\",\"77\","));
    }

    @Test
    public void exportFailureToastsFailureText() throws Exception {
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a plain file where the folder has to go
        Environment.getExternalStorageDirectory().mkdirs();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "com.lanriro.ixnezo").createNewFile());
        openStatistics();

        clickExport();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.toast_csv_export_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportDeniedExplainsStoragePermission() {
        openStatistics();

        DexterActivity dexter = clickExport();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.permission_title_storage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, ShadowToast.getLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "com.lanriro.ixnezo").exists());
    }

    @Test
    public void updateButtonOpensStorePage() {
        openStatistics();
        view(R.id.checkUpdateBtn).performClick();
        Intent intent = shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("id=" + context.getPackageName()));
    }

    // --- the program's start and its pieces

    /** starts the app and swipes to the statistics page */
    private void openStatistics() {
        controller = Robolectric.buildActivity(IxneZoActivity.class).setup();
        IxneZoActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount() && fragment == null; i++) {
            activity.switchToFragment(i, false);
            idle();
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (f instanceof StatisticFragment) {
                fragment = (StatisticFragment) f;
            }
        }
        assertNotNull(fragment);
        waitFor(() -> ((LinearLayout) view(R.id.chart)).getChildCount() > 0
                && view(R.id.chartLegendBatteryState).getVisibility() == View.VISIBLE);
    }

    private void startService() {
        service = Robolectric.buildService(BatteryStateService.class).create();
    }

    private void sendBattery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        service.get().onStartCommand(intent, 0, 1);
    }

    /** the export button goes through Dexter, whose activity asks for the permission */
    private DexterActivity clickExport() {
        view(R.id.exportBtn).performClick();
        idle();
        Intent dexter = shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity activity = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        idle();
        return activity;
    }

    private void insertState(long time, int level, int temp) {
        new BatteryStateDBAdapter(context).close();
        SQLiteDatabase db = context.openOrCreateDatabase("battery_state", 0, null);
        ContentValues v = new ContentValues();
        v.put("time", time);
        v.put("event", 0);
        v.put("level", level);
        v.put("charging_state", 0);
        v.put("plugged_state", 0);
        v.put("voltage", 4000);
        v.put("temp", temp);
        v.put("health", 2);
        v.put("os_version", 35);
        v.put("app_version", 1);
        db.insertOrThrow("states", null, v);
        db.close();
    }

    private long rowCount() {
        BatteryStateDBAdapter adapter = new BatteryStateDBAdapter(context);
        long count = adapter.getRowCount();
        adapter.close();
        return count;
    }

    // --- looking at the screen

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int color(int id) {
        return context.getResources().getColor(id, null);
    }

    private int dimen(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /** the chart view drawn at W x H */
    private Bitmap render() {
        GraphicalView chart = (GraphicalView) ((LinearLayout) view(R.id.chart)).getChildAt(0);
        chart.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** the first row of column x in that colour, -1 if none */
    private static int lineY(Bitmap b, int color, int x) {
        for (int y = 0; y < b.getHeight(); y++) {
            if (near(b.getPixel(x, y), color)) {
                return y;
            }
        }
        return -1;
    }

    /** the first column holding that colour, or the width */
    private static int leftmost(Bitmap b, int color) {
        for (int x = 0; x < b.getWidth(); x++) {
            if (lineY(b, color, x) >= 0) {
                return x;
            }
        }
        return b.getWidth();
    }

    /** the first row holding that colour, or the height */
    private static int topmost(Bitmap b, int color) {
        for (int y = 0; y < b.getHeight(); y++) {
            if (countNear(b, color, 0, y, b.getWidth() - 1, y) > 0) {
                return y;
            }
        }
        return b.getHeight();
    }

    private static int countNear(Bitmap b, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                n += near(b.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean near(int a, int b) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((a >>> shift) & 0xff) - ((b >>> shift) & 0xff)) > 4) {
                return false;
            }
        }
        return true;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the chart and the export work on their own threads and report back on the main thread */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail();
            }
        }
        fail("timed out");
    }
}

/*
 * Robolectric tests of the statistics page: the chart, the tracking toggle, the entry count, the
 * CSV export and the update button. Each test writes battery rows straight into the "states" table
 * or sends reports through Host, then opens the activity and finds the StatisticFragment among the
 * pager's pages. The chart view is drawn into a W x H bitmap, and its lines are found by pixel
 * colour with a small tolerance per channel. Chart loading, export and recording finish on other
 * threads, so assertions on them go through waitFor, which idles the main looper and lets Host run
 * service work between polls.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import androidx.viewpager.widget.ViewPager;

import club.ixnezo.fragments.StatisticFragment;
import club.ixnezo.state.BatteryStateDBAdapter;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The statistics page: chart, tracking switch, entry count, CSV export, update button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticScreenTest {

    /**
     * Every pixel calculation (valueAt, the plot width, the H / 2 midline) assumes the chart is
     * laid out at exactly this size by render.
     */
    private static final int W = 400, H = 300;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Created in openStatistics and destroyed in tearDown; a test that destroys the activity
     * itself sets it back to null so teardown does not destroy it twice.
     */
    private ActivityController<IxneZoActivity> controller;
    /**
     * Set by openStatistics; view() dereferences it, so every screen lookup needs openStatistics
     * to have run first.
     */
    private StatisticFragment fragment;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void chartDrawsLevelAndTemperatureWithFillAndShowsLegend() {
        // Seconds since the epoch, the same unit insertState writes into the time column.
        long now = System.currentTimeMillis() / 1000;
        // Both rows lie inside the last 24 hours, so the line spans the middle column x = W / 2 =
        // 200 that is sampled below.
        insertState(now - 20 * 3600, 50, 30);
        insertState(now - 3600, 50, 30);
        openStatistics(50);

        Bitmap chart = render();
        int x = W / 2;
        // lineY scans down from the top, so each result is the upper edge of its line; on an axis
        // up to 105, level 50 sits higher than temperature 30, so levelY is less than tempY.
        int levelY = lineY(chart, color(R.color.state_chart_line_color), x);
        int tempY = lineY(chart, color(R.color.temp_chart_line_color), x);
        assertEquals(50, valueAt(levelY, 105), 1.5);
        assertEquals(30, valueAt(tempY, 105), 1.5);
        int fill = color(R.color.state_chart_fill_below_color);
        // The band is columns x-10..x+10, between 3 rows under the level line and 3 rows above the
        // temperature line; if the lines were 40 rows apart, 34 rows x 20 = 680 pixels, and at
        // least 340 must match the fill colour.
        assertTrue("level filled down to the temperature line", countNear(chart, fill, x - 10, levelY + 3, x + 10, tempY - 3) > 0.5 * 20 * (tempY - levelY - 6));
        // Rows levelY-30 to levelY-5 over the same columns must hold no fill pixel at all.
        assertEquals("nothing filled above the level line", 0, countNear(chart, fill, x - 10, levelY - 30, x + 10, levelY - 5));

        assertEquals(View.VISIBLE, view(R.id.chartLegendBatteryState).getVisibility());
        TextView legendTemp = (TextView) view(R.id.chartLegendTemperature);
        assertEquals(View.VISIBLE, legendTemp.getVisibility());
        assertTrue(legendTemp.getText().toString().contains(context.getString(R.string.unit_temp_celsius)));
    }

    @Test
    public void fahrenheitSettingLiftsTemperatureAndNamesUnit() {
        // The unit preference is stored as a string, and "2" is the value the assertions below
        // read as Fahrenheit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(App.PREFS_KEY_TEMP_UNIT(), "2").commit();
        long now = System.currentTimeMillis() / 1000;
        insertState(now - 20 * 3600, 50, 30);
        insertState(now - 3600, 50, 30);
        openStatistics(50);

        // 30 °C is drawn as 86 °F on an axis up to 120
        assertEquals(86, valueAt(lineY(render(), color(R.color.temp_chart_line_color), W / 2), 120), 1.5);
        assertTrue(((TextView) view(R.id.chartLegendTemperature)).getText().toString()
                .contains(context.getString(R.string.unit_temp_fahrenheit)));
    }

    @Test
    public void chosenTimeFrameSetsTheRangeShown() {
        long now = System.currentTimeMillis() / 1000;
        // The 48-hour-old row falls outside a 24-hour frame but inside a week, which is what moves
        // the line's start between the two checks.
        insertState(now - 48 * 3600, 50, 30);
        insertState(now - 20 * 3600, 50, 30);
        openStatistics(50);
        // Width in pixels of the plot area between the left and right chart margins.
        int plotLeft = dimen(R.dimen.chart_margin_left), plotWidth = W - plotLeft - dimen(R.dimen.chart_margin_right);
        // In the 24-hour frame, the older visible row is 20 hours back, so the line starts at
        // about (24 - 20) / 24 = 0.17 of the plot width, under the 0.3 bound.
        int level = color(R.color.state_chart_line_color);

        // last 24 hours: the line starts 20 hours back, near the left edge
        assertTrue(leftmost(render(), level) - plotLeft < plotWidth * 0.3);

        // last week: it starts 48 hours back, more than two thirds to the right
        ((Spinner) view(R.id.timeSpinner)).setSelection(2);
        // Spinner position 2 is taken as the one-week frame; 48 hours back in 168 puts the start
        // at about (168 - 48) / 168 = 0.71 of the width; waitFor is needed because the chart
        // reloads off the main thread.
        waitFor(() -> leftmost(render(), level) - plotLeft > plotWidth * 0.6);
    }

    @Test
    public void newRowFromServiceRedrawsChartAndCount() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Both rows at level 30 keep the whole level line below the middle row H / 2 = 150.
        insertState(now - 20 * 3600, 30, 30);
        insertState(now - 10 * 3600, 30, 30);
        openStatistics(30);
        int level = color(R.color.state_chart_line_color);
        assertTrue(topmost(render(), level) > H / 2);
        // The baseline includes the row that openStatistics recorded from its own battery report.
        long rows = rowCount();

        // rows are unique per second
        Thread.sleep(1100);
        // the service tells the page before its thread has written the row: the page runs once it is there
        host.service().onStartCommand(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300), 0, 1);
        // Polls up to 500 x 10 ms for the service's thread to write the row; the loop ends quietly
        // either way, and waitFor below is what fails on a timeout.
        for (int i = 0; i < 500 && rowCount() < rows + 1; i++) {
            Thread.sleep(10);
        }
        // the new row at level 90 lifts the line's end into the upper half
        waitFor(() -> topmost(render(), level) < H / 2);
        // The count text is formatted from the same string resource with the new total.
        assertEquals(context.getString(R.string.text_db_entries_count, rows + 1), text(R.id.textDbEntriesCount));
    }

    @Test
    public void trackingToggleTurnsRecordingOffAndOn() throws Exception {
        // openStatistics has already recorded a row, so tracking starts out on.
        openStatistics(40);
        long rows = rowCount();
        View toggle = view(R.id.trackOnOffBtn);

        // The first click turns tracking off.
        toggle.performClick();
        Thread.sleep(1100); // rows are unique per second
        sendBattery(41);
        // The 1.1 s pause puts this report in a new second, so a missing row can only come from
        // tracking being off, not from the one-row-per-second rule.
        assertEquals(rows, rowCount());
        assertEquals(context.getString(R.string.text_db_entries_count, rows), text(R.id.textDbEntriesCount));

        // The second click turns tracking back on; more than a second has passed since the last
        // written row, so the next report may be stored.
        toggle.performClick();
        sendBattery(42);
        waitFor(() -> rowCount() == rows + 1);
        assertEquals(context.getString(R.string.text_db_entries_count, rows + 1), text(R.id.textDbEntriesCount));
    }

    @Test
    public void exportWritesOneCsvPerTableAndToastsFolder() throws Exception {
        // With the storage permission already granted, clickExport finds no Dexter activity
        // started and returns null.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long now = System.currentTimeMillis() / 1000;
        // This row is inserted before openStatistics adds its own, so it becomes row 1 of
        // states.csv.
        insertState(now - 3600, 77, 31);
        openStatistics(60);

        clickExport();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the export folder relative to the external storage root.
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
        // Five tables, each exported to "<table>.csv" whose first line must equal that table's
        // header constant.
        for (String[] table : expected) {
            List<String> lines = Files.readAllLines(new File(folder, table[0] + ".csv").toPath());
            assertEquals(table[1], lines.get(0));
        }
        List<String> states = Files.readAllLines(new File(folder, "states.csv").toPath());
        // One header line plus one line per row in the states table.
        assertEquals(1 + rowCount(), states.size());
        // Fields are quoted and comma-separated: id 1, the inserted time, event 0, then level 77.
        assertTrue(states.get(1).startsWith("\"1\",\"" + (now - 3600) + "\",\"0\",\"77\","));
    }

    @Test
    public void exportFailureToastsFailureText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a plain file where the folder has to go
        Environment.getExternalStorageDirectory().mkdirs();
        // Because a regular file already holds the folder's name, the export cannot create its
        // folder and must report failure.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "com.lanriro.ixnezo").createNewFile());
        openStatistics(60);

        clickExport();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.toast_csv_export_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportThatEndsAfterTheScreenIsGoneStillToasts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openStatistics(60);
        clickExport();
        // the export reports back through the button; the screen goes before that runs
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The activity is destroyed while the posted result is still queued; idle() then runs it,
        // and the success toast must still appear.
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        idle();
        assertEquals(context.getString(R.string.toast_csv_export_success, "/com.lanriro.ixnezo"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportDeniedExplainsStoragePermission() {
        openStatistics(60);

        // No permission is granted in this test, so clickExport returns the started Dexter
        // activity.
        DexterActivity dexter = clickExport();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Answers Dexter's request with a denial for the single requested permission.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.permission_title_storage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A denial produces the explanation dialog only: no toast and no export folder.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "com.lanriro.ixnezo").exists());
    }

    @Test
    public void updateButtonOpensStorePage() {
        openStatistics(60);
        view(R.id.checkUpdateBtn).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store intent's data ends with "id=" followed by this app's package name.
        assertTrue(intent.getDataString().endsWith("id=" + context.getPackageName()));
    }

    // --- the program's start and its pieces

    /** the device reports the battery level, the app starts and the user swipes to the statistics page */
    private void openStatistics(int level) {
        // Baseline taken before the report, so the wait below sees exactly one new row.
        long rows = rowCount();
        sendBattery(level);
        // waitFor runs Host's service work, which is what records the report as a row.
        waitFor(() -> rowCount() == rows + 1);
        // setup() drives the activity through create, start and resume before the pages are
        // searched.
        controller = Robolectric.buildActivity(IxneZoActivity.class).setup();
        IxneZoActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Switches to each pager page in turn until the statistics page is found, idling so the
        // page's fragment is attached before the lookup.
        for (int i = 0; i < pager.getAdapter().getCount() && fragment == null; i++) {
            activity.switchToFragment(i, false);
            idle();
            // "android:switcher:<pager id>:<position>" is the tag the AndroidX
            // FragmentPagerAdapter gives its page fragments.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (f instanceof StatisticFragment) {
                fragment = (StatisticFragment) f;
            }
        }
        assertNotNull(fragment);
        // The chart view and the legend arrive asynchronously; both must be present before
        // render() or the legend checks can run.
        waitFor(() -> ((LinearLayout) view(R.id.chart)).getChildCount() > 0
                && view(R.id.chartLegendBatteryState).getVisibility() == View.VISIBLE);
    }

    /** discharging at 30 °C */
    private void sendBattery(int level) {
        // A temperature of 300 is in tenths of a degree (30.0 °C) and 4000 is the voltage; the
        // plug type is 0, not plugged.
        host.sendBattery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300, 4000, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    /** the export button goes through Dexter, whose activity asks for a permission not yet granted */
    private DexterActivity clickExport() {
        // The click may start Dexter's permission activity, which is then queued as the
        // application's next started activity.
        view(R.id.exportBtn).performClick();
        idle();
        Intent dexter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (dexter == null) {
            // Null means no permission request was needed, as when the test has granted the
            // permission beforehand.
            return null;
        }
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // Dexter's activity is built from the captured intent so a test can deliver the permission
        // result to it.
        DexterActivity activity = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        idle();
        return activity;
    }

    private void insertState(long time, int level, int temp) {
        rowCount(); // creates the tables
        SQLiteDatabase db = context.openOrCreateDatabase("battery_state", Context.MODE_PRIVATE, null);
        ContentValues v = new ContentValues();
        v.put("time", time);
        v.put("event", 0);
        v.put("level", level);
        v.put("charging_state", 0);
        v.put("plugged_state", 0);
        v.put("voltage", 4000);
        v.put("temp", temp);
        v.put("health", BatteryManager.BATTERY_HEALTH_GOOD);
        v.put("os_version", 35);
        v.put("app_version", 1);
        // insertOrThrow throws instead of returning -1 when the row is rejected, so a bad insert
        // fails the test immediately.
        db.insertOrThrow("states", null, v);
        db.close();
    }

    private long rowCount() {
        // A fresh adapter per call, closed straight after, so no database connection stays open
        // across the test's own writes.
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
        // The chart view is taken to be the only, first child of the chart container.
        GraphicalView chart = (GraphicalView) ((LinearLayout) view(R.id.chart)).getChildAt(0);
        // Exact measure specs and an explicit layout let the chart draw at W x H even though the
        // view is not on a real screen.
        chart.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** the value a row of the plot stands for, on a Y axis from 0 to max */
    private double valueAt(int y, double max) {
        int top = dimen(R.dimen.chart_margin_top), bottom = H - dimen(R.dimen.chart_margin_bottom);
        // Uses the centre of row y (y + 0.5); if top were 20 and bottom 270, row 144 on a 0..105
        // axis would give 105 x 125.5 / 250, about 52.7.
        return max * (bottom - y - 0.5) / (bottom - top);
    }

    /** the first row of column x in that colour, -1 if none */
    private static int lineY(Bitmap b, int color, int x) {
        // The first match from the top is returned, so for a line several pixels thick this is its
        // upper edge.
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
            // A column counts once any pixel in it matches; returning the width means the colour
            // never appears.
            if (lineY(b, color, x) >= 0) {
                return x;
            }
        }
        return b.getWidth();
    }

    /** the first row holding that colour, or the height */
    private static int topmost(Bitmap b, int color) {
        for (int y = 0; y < b.getHeight(); y++) {
            // Checks the whole row across all columns; returning the height means the colour is
            // absent.
            if (countNear(b, color, 0, y, b.getWidth() - 1, y) > 0) {
                return y;
            }
        }
        return b.getHeight();
    }

    private static int countNear(Bitmap b, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        // Both bounds are inclusive, so x - 10..x + 10 covers 21 columns.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                n += near(b.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean near(int a, int b) {
        // All four 8-bit channels, alpha included, must differ by at most 4; for example
        // 0xFF3366CC and 0xFF3568C9 differ by 0, 2, 2 and 3 and count as near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((a >>> shift) & 0xff) - ((b >>> shift) & 0xff)) > 4) {
                return false;
            }
        }
        return true;
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where background work reports its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the chart and the export work on their own threads and report back on the main thread */
    private void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds with 10 ms sleeps between them, about five seconds plus the time spent
        // working.
        for (int i = 0; i < 500; i++) {
            idle();
            // Lets Host run pending service work before each check, so reports sent through it
            // become rows.
            host.runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of letting the wait continue.
                fail();
            }
        }
        fail("timed out");
    }
}

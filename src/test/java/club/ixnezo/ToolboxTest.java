/*
 * Robolectric tests of the toolbox page: its shop-search buttons, the recommended-apps dialog, and
 * the custom ad banner that opens that dialog. setUp sends a charging battery report through Host,
 * starts the activity, switches to the toolbox page and idles the main looper so the page is
 * attached. Each click is checked through the next activity the application recorded as started;
 * opened() takes that entry from the queue, so each click has to be followed by exactly one call.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Build;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import club.ixnezo.ads.AdProvider;
import club.ixnezo.fragments.AppsDialogFragment;
import club.ixnezo.fragments.ToolboxFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {

    /**
     * Query terms are appended to this prefix with '+' in place of spaces.
     */
    private static final String SEARCH = "https://www.amazon.com/s?url=search-alias%3Dmobile&field-keywords=";

    private Application app;
    private IxneZoActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The battery report is sent before the activity starts, so the activity starts with
        // battery data already sent.
        new Host().sendBattery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 312, 4123,
                BatteryManager.BATTERY_HEALTH_GOOD);
        activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
        // indexOf supplies the pager position of the toolbox page, so the test does not depend on
        // the page order.
        activity.switchToFragment(IxneZoActivity.indexOf(ToolboxFragment.class), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String opened() {
        // getNextStartedActivity removes the entry it returns; if a click started nothing, the
        // call gets null and the test fails on it.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void headlineNamesModelAndButtonsOpenSearches() {
        assertEquals("Accessories for your " + Build.MODEL,
                ((TextView) activity.findViewById(R.id.toolboxHeadlineAmazon)).getText().toString());
        // Spaces in the model become '+' and a trailing '+' joins the item words; for model "Pixel
        // 7" the battery button searches "Pixel+7+battery".
        String model = Build.MODEL.replace(" ", "+") + "+";
        Object[][] buttons = {
                {R.id.btnAmazonBatteries, model + "battery"},
                {R.id.btnAmazonProtectors, model + "screen+protector"},
                {R.id.btnAmazonCases, model + "case"},
                {R.id.btnAmazonChargers, model + "charger"},
                {R.id.btnAmazonCables, model + "charging+cable"},
                {R.id.btnAmazonHeadphones, "bluetooth+headphones"},
                {R.id.btnAmazonSpeakers, "bluetooth+speaker"},
                {R.id.btnAmazonPhones, "android+phone"},
                {R.id.btnAmazonTablets, "android+tablet"},
        };
        // The first five queries include the model; the last four are fixed terms.
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            assertEquals(SEARCH + button[1], opened());
        }
    }

    @Test
    public void recommendedAppsOpenStoreLinksAndOkCloses() {
        activity.findViewById(R.id.showAppWallBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is found by its tag "recommended_apps".
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("recommended_apps");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        Object[][] banners = {
                {R.id.banner_fut, "id=net.s4bb.fuelusagetracker&"},
                {R.id.banner_ars, "id=net.s4bb.autoreschedule&"},
                {R.id.banner_goody, "id=com.thegoodyshop&"},
                {R.id.banner_swapit, "id=la.swapit&"},
                {R.id.banner_learn_english, "id=net.s4bb.learn.english&"},
                {R.id.banner_learn_chinese, "id=net.s4bb.learn.chinese&"},
                {R.id.banner_learn_spanish, "id=net.s4bb.learn.spanish&"},
                {R.id.banner_learn_french, "id=net.s4bb.learn.french&"},
                {R.id.banner_learn_italian, "id=net.s4bb.learn.italian&"},
        };
        for (Object[] banner : banners) {
            dialog.findViewById((Integer) banner[0]).performClick();
            String url = opened();
            // contains is used because each link has more query parameters after the '&'.
            assertTrue(url, url.contains("play.google.com/store/apps/details?" + banner[1]));
        }
        // The positive button closes the dialog, and after idling its fragment must be gone from
        // the manager.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("recommended_apps"));
    }

    @Test
    public void customAdBannerOpensRecommendedApps() {
        FrameLayout container = new FrameLayout(activity);
        // A custom provider is shown in a bare container; its first child is the banner that is
        // clicked.
        AdProvider.get(AdProvider.PROVIDER.CUSTOM, activity, container, null).show(0);
        container.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppsDialogFragment fragment = (AppsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("recommended_apps");
        assertTrue(fragment.getDialog().isShowing());
    }
}

/*
 * Exercises the rewards pages of IxneZoActivity: each test builds the activity after a battery
 * broadcast, opens a page through switchToFragment, clicks its containers and checks
 * RewardsDBAdapter counts and totals, the stored ads-disabled time, toasts and started intents.
 * The spend and history pages answer from other threads, so waitUntil alternates real sleeps with
 * main looper time. Tapjoy's connection flag is static and is reset after each test, and the
 * adapter opened in setUp is closed then.
 */
package club.ixnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import club.ixnezo.ads.AdProvider;
import club.ixnezo.fragments.EarnRewardsFragment;
import club.ixnezo.fragments.RewardHistoryFragment;
import club.ixnezo.fragments.SpendRewardsFragment;
import club.ixnezo.notification.NotificationDBAdapter;
import club.ixnezo.rewards.RewardsDBAdapter;
import club.ixnezo.rewards.RewardsDBAdapter.REWARDS;

import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private Application app;
    private IxneZoActivity activity;
    private RewardsDBAdapter db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new Host().sendBattery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 312, 4123,
                BatteryManager.BATTERY_HEALTH_GOOD);
        activity = Robolectric.buildActivity(IxneZoActivity.class).setup().get();
        db = new RewardsDBAdapter(app);
    }

    @After
    public void tearDown() {
        // Without this reset a connected Tapjoy would carry into the next test.
        Tapjoy.setConnected(false);
        db.close();
    }

    private void show(Class<?> page) {
        // Moves the pager to the index IxneZoActivity gives for the page class and idles the main
        // looper so the page's views are in place.
        activity.switchToFragment(IxneZoActivity.indexOf(page), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private Intent nextStarted() {
        // Pops the next activity start recorded by the shadow application, or null when there is
        // none.
        return shadowOf(app).getNextStartedActivity();
    }

    /** the spend page and the loader work on other threads and answer on the main thread */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus 20 ms of looper time; the final assertion fails
        // the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void earnShowsValuesAndRecommendCountsUpToTen() {
        show(EarnRewardsFragment.class);
        assertEquals("500", text(R.id.rewardsVideoValue).getText().toString());
        assertEquals("20", text(R.id.rewardsStartupValue).getText().toString());
        assertEquals("1", text(R.id.rewardsHourlyValue).getText().toString());
        assertEquals("Recommended 0 of 10 times", text(R.id.rewardsRecommendAction).getText().toString());

        View recommend = activity.findViewById(R.id.rewardsRecommendContainer);
        recommend.performClick();
        // The click starts a chooser wrapping an ACTION_SEND intent and counts one recommend.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("Recommended 1 of 10 times", text(R.id.rewardsRecommendAction).getText().toString());

        // Nine more clicks make ten in all.
        for (int i = 1; i < 10; i++) {
            recommend.performClick();
        }
        assertEquals(10, db.getEventCount(REWARDS.RECOMMEND));
        // 20 present before the clicks plus 10 × 2 = 40, so each recommend is worth 2.
        assertEquals(20 + 10 * 2, db.getTotalRewards());
        assertEquals("Completed", text(R.id.rewardsRecommendAction).getText().toString());
        // After the tenth the row reads Completed and its container is disabled.
        assertFalse(recommend.isEnabled());
    }

    @Test
    public void reviewOpensStoreAndRewardsOnce() {
        show(EarnRewardsFragment.class);
        View review = activity.findViewById(R.id.rewardsReviewContainer);
        // One click opens the store page, records one review and disables the row.
        review.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=club.ixnezo", nextStarted().getDataString());
        assertEquals(1, db.getEventCount(REWARDS.REVIEW));
        assertEquals("Completed", text(R.id.rewardsReviewAction).getText().toString());
        assertFalse(review.isEnabled());
    }

    @Test
    public void installRowsOpenStorePagesAndShowCompletedInstalls() {
        show(EarnRewardsFragment.class);
        activity.findViewById(R.id.rewardsGoodyContainer).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.thegoodyshop", nextStarted().getDataString());
        activity.findViewById(R.id.rewardsSwapitContainer).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=la.swapit", nextStarted().getDataString());
        // Opening a store page alone records no install.
        assertEquals(0, db.getEventCount(REWARDS.SWAPIT_INSTALL));

        // the service records the install; the open page follows the change
        db.addHistory(REWARDS.SWAPIT_INSTALL);
        assertEquals("Completed", text(R.id.rewardsSwapitAction).getText().toString());
        // Unlike review and recommend, the completed install row stays enabled, and the other
        // install row keeps its text.
        assertTrue(activity.findViewById(R.id.rewardsSwapitContainer).isEnabled());
        assertEquals("Install The Goody Shop", text(R.id.rewardsGoodyAction).getText().toString());
    }

    @Test
    public void videoNeedsTapjoyAndACompletedVideoAddsItsReward() {
        show(EarnRewardsFragment.class);
        View video = activity.findViewById(R.id.rewardsVideoContainer);
        // Without a Tapjoy connection the click shows no loading dialog and adds nothing, even
        // after twice the video's length.
        video.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TJPlacement.VIDEO_MILLIS * 2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
        assertEquals(0, db.getEventCount(REWARDS.TAPJOY_VIDEO));

        Tapjoy.setConnected(true);
        video.performClick();
        // Pending fragment transactions run so the dialog can be found by tag right after the
        // click.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
        // The dialog is gone once the looper idles, but the reward comes only after the video's
        // full length: 20 + 500 = 520.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
        assertEquals(0, db.getEventCount(REWARDS.TAPJOY_VIDEO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TJPlacement.VIDEO_MILLIS));
        assertEquals(1, db.getEventCount(REWARDS.TAPJOY_VIDEO));
        assertEquals(520, db.getTotalRewards());
    }

    @Test
    public void spendWeekDisablesAdsAndWritesHistory() throws Exception {
        // One video gives 520, enough for the 500 week price.
        db.addHistory(REWARDS.TAPJOY_VIDEO);
        show(SpendRewardsFragment.class);
        assertEquals("500", text(R.id.removeAdsWeekValue).getText().toString());
        assertEquals("1000", text(R.id.removeAdsMonthValue).getText().toString());
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.removeAdsWeekContainer).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        long until = PreferenceManager.getDefaultSharedPreferences(app).getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0);
        // The new end is seven days (604,800,000 ms) after some time between before and now.
        assertTrue(until >= before + 7 * 24 * 3600 * 1000L && until <= System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
        assertEquals("No ads until " + new SimpleDateFormat("MMM d").format(new Date(until)), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getEventCount(REWARDS.REMOVE_ADS_WEEK));
        // 520 − 500 = 20 left.
        assertEquals(20, db.getTotalRewards());
    }

    @Test
    public void spendMonthExtendsARunningPeriodAndHistoryNamesIt() throws Exception {
        // Two videos give 1020, enough for the 1000 month price.
        db.addHistory(REWARDS.TAPJOY_VIDEO, 2);
        Calendar running = Calendar.getInstance();
        // An ads-free period still running for three more days.
        running.add(Calendar.DAY_OF_MONTH, 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putLong("PREFS_KEY_ADS_DISABLED_UNTIL", running.getTimeInMillis()).commit();
        show(SpendRewardsFragment.class);
        activity.findViewById(R.id.removeAdsMonthContainer).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        // The month is added to the running end, not to now.
        running.add(Calendar.MONTH, 1);
        assertEquals(running.getTimeInMillis(), prefs.getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0));
        assertEquals(1, db.getEventCount(REWARDS.REMOVE_ADS_MONTH));
        assertEquals(0, db.getEventCount(REWARDS.REMOVE_ADS_WEEK));

        show(RewardHistoryFragment.class);
        ListView list = activity.findViewById(R.id.rewardHistoryList);
        // Three rows, the newest of them the month purchase.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(app.getString(R.string.reward_event_remove_ads_month),
                ((TextView) list.getChildAt(0).findViewById(R.id.reward_event)).getText().toString());
    }

    @Test
    public void spendFailsWithoutEnoughRewards() throws Exception {
        show(SpendRewardsFragment.class);
        activity.findViewById(R.id.removeAdsWeekContainer).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You do not have enough rewards yet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0));
        assertEquals(0, db.getEventCount(REWARDS.REMOVE_ADS_WEEK));
    }

    @Test
    public void historyShowsNewestFiftyRowsAndFollowsChanges() throws Exception {
        // Times 1,000,000 ms ahead make these rows newer than any row written during the test.
        long t = System.currentTimeMillis() + 1000000;
        for (int i = 0; i < 55; i++) {
            db.addHistory(REWARDS.HOURLY, 1, t + i);
        }
        // Three recommends at t + 100, newer than every hourly row.
        db.addHistory(REWARDS.RECOMMEND, 3, t + 100);
        show(RewardHistoryFragment.class);
        ListView list = activity.findViewById(R.id.rewardHistoryList);
        // There are more than 50 rows, but the adapter holds only the newest 50.
        waitUntil(() -> list.getAdapter().getCount() == 50 && list.getChildCount() > 0);
        View top = list.getChildAt(0);
        // Three recommends at 2 each show as 6, with the add icon.
        assertEquals("6", ((TextView) top.findViewById(R.id.reward_value)).getText().toString());
        assertEquals("3x " + app.getString(R.string.reward_event_recommend),
                ((TextView) top.findViewById(R.id.reward_event)).getText().toString());
        assertEquals(new SimpleDateFormat("hh:mm aaa - EEE, d MMM yyyy", Locale.getDefault()).format(new Date(t + 100)),
                ((TextView) top.findViewById(R.id.reward_date)).getText().toString());
        assertEquals(R.drawable.ic_rewards_add,
                shadowOf(((ImageView) top.findViewById(R.id.reward_value_icon)).getDrawable()).getCreatedFromResId());

        // A spend newer than all others: the list keeps its old top row in view, now at position
        // 1.
        db.addHistory(REWARDS.REMOVE_ADS_WEEK, 1, t + 200);
        // the list keeps its top row in place; the new row comes in above it
        waitUntil(() -> list.getFirstVisiblePosition() == 1);
        // Scrolling to 0 brings in the spend, shown as -500 with the subtract icon.
        list.setSelection(0);
        waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.reward_value)).getText().toString().equals("-500"));
        View newest = list.getChildAt(0);
        assertEquals(app.getString(R.string.reward_event_remove_ads_week),
                ((TextView) newest.findViewById(R.id.reward_event)).getText().toString());
        assertEquals(R.drawable.ic_rewards_subtract,
                shadowOf(((ImageView) newest.findViewById(R.id.reward_value_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNotificationsLoadStaysReadableAfterAWrite() {
        NotificationDBAdapter notifications = new NotificationDBAdapter(app);
        notifications.addNotification("1", "Title", "url", "Text");
        // The cursor is loaded before the write and still reports its one row after
        // setNotificationSeen.
        Cursor loaded = notifications.loadInBackground();
        notifications.setNotificationSeen(1, true);
        assertEquals(1, loaded.getCount());
        loaded.close();
        notifications.close();
    }

    @Test
    public void removeAdsBannerOpensTheSpendPage() {
        FrameLayout container = new FrameLayout(activity);
        // The REMOVE_ADS provider's banner, once clicked, switches the pager to the spend page.
        AdProvider.get(AdProvider.PROVIDER.REMOVE_ADS, activity, container, null).show(0);
        container.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(IxneZoActivity.indexOf(SpendRewardsFragment.class), pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.removeAdsWeekContainer).isShown());
    }
}

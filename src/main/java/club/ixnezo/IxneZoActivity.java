/*
 * Main activity that shows the classes listed in PAGES as swipeable pages and lets other code
 * switch pages through FragmentsListener. onCreate counts starts in preferences, builds the pager
 * adapter from the class list, opens on the battery page on a fresh start, and runs the update
 * check. The keep-screen-on setting is applied on resume and again on each change of the framework
 * back stack that holds the settings. Its "while plugged" case is judged from the latest stored
 * battery state. Resume and pause are reported to App so it knows which activity is in front.
 */
package club.ixnezo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import club.ixnezo.fragments.BatteryFragment;
import club.ixnezo.fragments.EarnRewardsFragment;
import club.ixnezo.fragments.NotificationFragment;
import club.ixnezo.fragments.RewardHistoryFragment;
import club.ixnezo.fragments.SettingsFragment;
import club.ixnezo.fragments.SpendRewardsFragment;
import club.ixnezo.fragments.StatisticFragment;
import club.ixnezo.fragments.ToolboxFragment;
import club.ixnezo.state.BatteryState;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.AppUpdateHandler;

/**
 * The launcher: hosts the screens as pages of a ViewPager and opens on the battery screen.
 */
public class IxneZoActivity extends FragmentActivity implements FragmentsListener {

    /** the pages in their order; index 0 is the sound notification screen */
    private static final Class<?>[] PAGES = {
            NotificationFragment.class,
            BatteryFragment.class,
            StatisticFragment.class,
            ToolboxFragment.class,
            EarnRewardsFragment.class,
            SpendRewardsFragment.class,
            RewardHistoryFragment.class,
    };

    /**
     * Assigned in onCreate; switchToFragment uses it, so that method can be called only after
     * onCreate.
     */
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ixnezo);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Counts every onCreate, including recreation after a configuration change, because
        // savedInstanceState is not checked here.
        prefs.edit().putInt("key_app_starts", prefs.getInt("key_app_starts", 0) + 1).apply();

        viewPager = findViewById(R.id.pager);
        // the pages keep their views (BatteryFragment binds its ad strip to its first view)
        viewPager.setOffscreenPageLimit(PAGES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Each page is built by the fragment factory from its class name alone, so no
                // arguments are passed to it.
                return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), PAGES[position].getName());
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        // Only on a fresh start; after recreation, the pager keeps the page it restores.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(indexOf(BatteryFragment.class), false);
        }

        // the check keeps what it fetches for the next start; the dialog shows what was kept
        AppUpdateHandler.checkForUpdates(this);
        // Also only on a fresh start, so a rotation does not show the dialog again, while the
        // check itself runs on every onCreate.
        if (savedInstanceState == null) {
            AppUpdateHandler.showDialogIfUpdateAvailable(this, getSupportFragmentManager());
        }

        // leaving the settings applies a changed keep-screen-on value
        getFragmentManager().addOnBackStackChangedListener(this::applyKeepScreenOn);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ixnezo, menu);
        return true;
    }

    /** The settings (a framework PreferenceFragment) open over the pages; back closes them. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment())
                    .addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported by flattened component name; App.activityPaused clears the name only when the
        // same name pauses.
        App.activityResumed(getComponentName().flattenToString(), this);
        applyKeepScreenOn();
    }

    @Override
    protected void onPause() {
        App.activityPaused(getComponentName().flattenToString());
        super.onPause();
    }

    /** "1" never, "2" always, "3" while the device is plugged in */
    private void applyKeepScreenOn() {
        // Defaults to "1", so a missing setting clears the flag.
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString(App.PREFS_KEY_KEEP_SCREEN_ON(), "1");
        BatteryState state = BatteryStateService.getLatestBatteryState(this);
        // With "3", a null battery state counts as unplugged. The flag is only recomputed on
        // resume and on back-stack changes, so plugging in while the activity stays in front does
        // not change it by itself.
        if (value.equals("2") || (value.equals("3") && state != null && state.isPlugged())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Compares classes by identity. An unlisted class returns 0, the notification page, not -1.
     * For example, indexOf(BatteryFragment.class) is 1.
     */
    public static int indexOf(Class<?> page) {
        for (int i = 0; i < PAGES.length; i++) {
            if (PAGES[i] == page) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void switchToFragment(int index, boolean smoothScroll) {
        // Called by ad banners such as RemoveAdsProvider with an index taken from indexOf.
        viewPager.setCurrentItem(index, smoothScroll);
    }
}

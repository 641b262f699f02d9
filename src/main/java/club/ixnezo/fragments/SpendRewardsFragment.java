/*
 * Lets the user spend reward points to turn off ads for one month or one week. For each option, a
 * background thread reads the point total from RewardsDBAdapter and posts the result back to the
 * clicked view. There, if the points are enough, the code pushes PREFS_KEY_ADS_DISABLED_UNTIL
 * forward, records the spend in the rewards history and notifies AdsManager. It then shows a
 * success toast with the new end date, or a failure toast.
 */
package club.ixnezo.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import club.ixnezo.R;
import club.ixnezo.ads.AdsManager;
import club.ixnezo.rewards.RewardsDBAdapter;
import club.ixnezo.rewards.RewardsDBAdapter.REWARDS;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SpendRewardsFragment extends Fragment {

    /**
     * Formats the end date as abbreviated month and day. It is shared across instances and used
     * only inside the v.post runnables, which run on the main thread.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMM d");

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spend_rewards, container, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());

        ((TextView) view.findViewById(R.id.removeAdsMonthValue)).setText(String.valueOf(-REWARDS.REMOVE_ADS_MONTH.getValue()));
        view.findViewById(R.id.removeAdsMonthContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The total is read on a new thread to keep the database query off the main
                // thread. v.post returns the result to the main thread for the preference writes
                // and toasts.
                final RewardsDBAdapter adapter = new RewardsDBAdapter(getContext());
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final long totalRewards = adapter.getTotalRewards();
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                // Affordability check: with a total of 120 and a price of -100,
                                // 120 + -100 = 20 ≥ 0, so the purchase goes ahead. An exact match,
                                // giving 0, also succeeds.
                                if (totalRewards + REWARDS.REMOVE_ADS_MONTH.getValue() >= 0) {
                                    Calendar calendar = Calendar.getInstance();

                                    // If ads are already off until a future time, the new period
                                    // starts from that time rather than now, so purchases stack.
                                    if (prefs.getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0) > calendar.getTimeInMillis()) {
                                        calendar.setTimeInMillis(prefs.getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0));
                                    }

                                    // Adds one calendar month, so the length follows the calendar,
                                    // not a fixed number of days.
                                    calendar.add(Calendar.MONTH, 1);
                                    // The spend is recorded as a history entry with the negative
                                    // REMOVE_ADS_MONTH value. The stored total is not changed
                                    // here.
                                    adapter.addHistory(REWARDS.REMOVE_ADS_MONTH);
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk later, so AdsManager, notified next, can already
                                    // read the new end time.
                                    prefs.edit().putLong("PREFS_KEY_ADS_DISABLED_UNTIL", calendar.getTimeInMillis()).apply();
                                    AdsManager.onAdProviderSettingsChanged();
                                    Toast.makeText(getContext(), getResources().getString(R.string.toast_remove_ads_success, sdf.format(calendar.getTime())), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), getResources().getString(R.string.toast_remove_ads_failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        ((TextView) view.findViewById(R.id.removeAdsWeekValue)).setText(String.valueOf(-REWARDS.REMOVE_ADS_WEEK.getValue()));
        view.findViewById(R.id.removeAdsWeekContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final RewardsDBAdapter adapter = new RewardsDBAdapter(getContext());
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final long totalRewards = adapter.getTotalRewards();
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same affordability rule as the monthly option, using the weekly
                                // price.
                                if (totalRewards + REWARDS.REMOVE_ADS_WEEK.getValue() >= 0) {
                                    Calendar calendar = Calendar.getInstance();

                                    if (prefs.getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0) > calendar.getTimeInMillis()) {
                                        calendar.setTimeInMillis(prefs.getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0));
                                    }

                                    // Adds one week to the later of now and the current end time,
                                    // as the monthly option does with a month.
                                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                    adapter.addHistory(REWARDS.REMOVE_ADS_WEEK);
                                    prefs.edit().putLong("PREFS_KEY_ADS_DISABLED_UNTIL", calendar.getTimeInMillis()).apply();
                                    AdsManager.onAdProviderSettingsChanged();
                                    Toast.makeText(getContext(), getResources().getString(R.string.toast_remove_ads_success, sdf.format(calendar.getTime())), Toast.LENGTH_LONG).show();
                                } else {
                                    // Not enough points: nothing is written and no history entry
                                    // is added.
                                    Toast.makeText(getContext(), getResources().getString(R.string.toast_remove_ads_failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });


        // The listeners capture prefs and the clicked views, so the returned view carries
        // everything the clicks need.
        return view;
    }
}

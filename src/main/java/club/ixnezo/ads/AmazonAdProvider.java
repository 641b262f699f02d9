/*
 * Shows an Amazon 320x50 banner that keeps refreshing itself. show creates the AdLayout once and
 * posts amazonReloadTask after initialDelay. Each successful load posts the same task again 30 s
 * later, so the banner reloads every 30 s while not paused. If a load finishes or a retry falls
 * due during a pause, reloadOnResume is set instead, and onResume posts the task right away. A
 * failed load is retried once after 2 s when the base retry flag is set; otherwise the failure
 * goes to the listener.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

import timber.log.Timber;

public class AmazonAdProvider extends AdProvider {

	// Amazon ads
	private boolean reloadOnResume = false;

	private AdLayout adViewAmazon;

	/**
	 * One task instance serves the first load, every 30 s refresh, retries and the resume reload.
	 */
	private Runnable amazonReloadTask;

	protected AmazonAdProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);

		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
	}

	public void show(int initialDelay) {
		if (activity != null && adViewAmazon == null) {
			adViewAmazon = new AdLayout(activity, AdSize.SIZE_320x50);

			adsContainer.addView(adViewAmazon);
			final AdTargetingOptions adOptions = new AdTargetingOptions();
			// Location is not used for targeting.
			adOptions.enableGeoLocation(false);
			amazonReloadTask = new Runnable() {

				@Override
				public void run() {
					Timber.d("Scheduled task: reload amazon ad!");
					requestAmazonAd(adOptions);
				}
			};
			adViewAmazon.setListener(new AdListener() {

				@Override
				public void onAdLoaded(Ad ad, AdProperties properties) {
					Timber.d("Amazon ad loaded!");
					if (!isPaused) {
						if (adViewAmazon != null) {
							// Posting after each load is what chains the refresh. onPause does
							// nothing, so a task already posted still runs, and the pause only
							// stops the next one from being chained.
							adViewAmazon.postDelayed(amazonReloadTask, 30 * 1000);
						}
					} else {
						reloadOnResume = true;
					}
					// Counted even when the load finishes during a pause.
					trackAdReceived();
				}

				@Override
				public void onAdFailedToLoad(Ad ad, AdError error) {
					Timber.d("Amazon ad failed to load! Code: " + error.getCode() + ", Msg: " + error.getMessage());
					if (retryAdRequest) {
						retryAdRequest = false;
						Timber.d("Retry loading amazon ad!");
						if (!isPaused) {
							if (adViewAmazon != null) {
								adViewAmazon.postDelayed(amazonReloadTask, 2 * 1000);
							}
						} else {
							reloadOnResume = true;
						}
					} else {
						adRequestFailed();
					}
				}

				@Override
				public void onAdDismissed(Ad ad) {
				}

				@Override
				public void onAdExpanded(Ad ad) {
				}

				@Override
				public void onAdCollapsed(Ad ad) {
				}

			});
			// Clicks are tracked by a click listener on the layout, not through the ad callbacks.
			adViewAmazon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					trackAdClicked();
				}
			});
			adViewAmazon.postDelayed(amazonReloadTask, initialDelay);
		}
	}

	private void requestAmazonAd() {
		if (adViewAmazon != null) {
			adViewAmazon.loadAd();
			trackAdRequested();
		}
	}

	private void requestAmazonAd(AdTargetingOptions adOptions) {
		if (adViewAmazon != null) {
			// An exception from loadAd is logged and swallowed. No request is counted, no retry is
			// posted and the listener is not told, so the refresh chain ends there.
			try {
				adViewAmazon.loadAd(adOptions);
				trackAdRequested();
			} catch (Exception e) {
				Timber.d("Amazon ad couldn't be loaded: " + e.toString(), e);
			}
		}
	}

	@Override
	public void onResume() {
		if (reloadOnResume) {

			// If the view is already gone the flag stays set, but there is nothing left to reload.
			if (adViewAmazon != null) {
				reloadOnResume = false;
				adViewAmazon.post(amazonReloadTask);
			}
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	protected void onDestroy() {
		if (adViewAmazon != null) {
			adViewAmazon.destroy();
		}
		// requestAmazonAd and the load callback both check this field, so tasks still queued after
		// destroy do nothing.
		adViewAmazon = null;
	}

	@Override
	protected void onScreenStateChanged(boolean turnedOn) {
		
	}

}

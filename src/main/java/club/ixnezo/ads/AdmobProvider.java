/*
 * Shows a Google AdMob smart banner in the shared container. show creates the AdView once,
 * attaches a listener, and posts the first load after initialDelay ms. Each load goes through
 * requestGoogleAd, which also counts the request. A failed load is retried once after 2 s if the
 * base retry flag is set; otherwise the failure goes to the listener so another provider can take
 * over. Successful loads and opened ads are tracked, and there is no periodic reload.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import timber.log.Timber;

public class AdmobProvider extends AdProvider {

	// Google ads
	private AdView adViewGoogle;

	protected AdmobProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);
	}

	public void show(int initialDelay) {
		// The null check on adViewGoogle makes repeated show calls do nothing while a view exists.
		// A null activity means the provider was already destroyed.
		if (activity != null && adViewGoogle == null) {
			adViewGoogle = new AdView(activity);
			adViewGoogle.setAdSize(AdSize.SMART_BANNER);
			adViewGoogle.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
			adsContainer.addView(adViewGoogle);
			final AdRequest adRequest = new AdRequest.Builder().build();
			final Runnable googleReloadTask = new Runnable() {

				@Override
				public void run() {
					Timber.d("Scheduled task: load google ad!");
					// onDestroy nulls adViewGoogle, so a task still queued after destroy does
					// nothing.
					if (adViewGoogle != null) {
						requestGoogleAd(adRequest);
					}
				}
			};
			adViewGoogle.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					Timber.d("Loading admob ad failed: " + errorCode);
					if (retryAdRequest) {
						retryAdRequest = false;
						Timber.d("Retry loading google ad!");
						// The same task is reused, so the retry sends the same AdRequest object.
						adViewGoogle.postDelayed(googleReloadTask, 2000);
					} else {
						adRequestFailed();
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Timber.d("Admob ad loaded!");
					trackAdReceived();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
					// Opening the ad is what gets counted as a click here.
					trackAdClicked();
				}

			});

			adViewGoogle.postDelayed(googleReloadTask, initialDelay);

		}
	}

	private void requestGoogleAd(AdRequest adRequest) {
		adViewGoogle.loadAd(adRequest);
		// Counted as soon as loadAd is called, whether or not the request is later filled.
		trackAdRequested();
	}

	@Override
	public void onResume() {
		if (adViewGoogle != null) {
			adViewGoogle.resume();
		}

	}

	@Override
	public void onPause() {
		if (adViewGoogle != null) {
			adViewGoogle.pause();
		}
	}

	@Override
	public void onDestroy() {
		if (adViewGoogle != null) {
			adViewGoogle.destroy();
		}
		adViewGoogle = null;
	}
	
	protected void onScreenStateChanged(boolean turnedOn) {
		
	}

}

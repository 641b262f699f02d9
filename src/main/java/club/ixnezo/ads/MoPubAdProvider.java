/*
 * Ad provider that creates one MoPubView on the first show, adds it to the container, and starts
 * the load after initialDelay milliseconds. The load outcome is reported through the base class: a
 * success is tracked as received, and a failure through adRequestFailed. The resume, pause and
 * screen-state hooks do nothing.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubView;

import timber.log.Timber;

/**
 * MoPub banner created once on the first show(); a failed load goes to the listener, which
 * replaces this provider.
 */
public class MoPubAdProvider extends AdProvider {

	private MoPubView adViewMoPub;

	protected MoPubAdProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);
	}

	public void show(int initialDelay) {
		// While the view exists, later show calls do nothing, so the delay applies only to the
		// first call.
		if (activity != null && adViewMoPub == null) {
			adViewMoPub = new MoPubView(activity);
			adViewMoPub.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			adViewMoPub.setKeywords(keywords);
			adsContainer.addView(adViewMoPub);
			adViewMoPub.setBannerAdListener(new MoPubView.BannerAdListener() {
				@Override
				public void onBannerLoaded(MoPubView banner) {
					Timber.d("MoPub ad loaded!");
					trackAdReceived();
				}

				@Override
				public void onBannerFailed(MoPubView banner) {
					Timber.d("Loading MoPub ad failed");
					adRequestFailed();
				}
			});
			adViewMoPub.postDelayed(new Runnable() {
				@Override
				public void run() {
					// onDestroy may run during the delay; the null check then skips both the load
					// and the request tracking.
					if (adViewMoPub != null) {
						adViewMoPub.loadAd();
						trackAdRequested();
					}
				}
			}, initialDelay);
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	protected void onDestroy() {
		if (adViewMoPub != null) {
			// destroy is called before the reference is dropped, so a load that is still pending
			// sees null and is skipped.
			adViewMoPub.destroy();
		}
		adViewMoPub = null;
	}

	@Override
	protected void onScreenStateChanged(boolean turnedOn) {
	}
}

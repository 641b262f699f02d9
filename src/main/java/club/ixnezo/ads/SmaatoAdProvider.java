/*
 * Ad provider that creates one Smaato BannerView on the first show, adds it to the container, and
 * requests a banner after initialDelay milliseconds. The single result callback decides between
 * tracking a received ad and adRequestFailed. The resume, pause and screen-state hooks do nothing.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.smaato.soma.BannerView;

import timber.log.Timber;

/**
 * Smaato banner created once on the first show(); a failed load goes to the listener, which
 * replaces this provider.
 */
public class SmaatoAdProvider extends AdProvider {

	private BannerView adViewSmaato;

	protected SmaatoAdProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);
	}

	public void show(int initialDelay) {
		if (activity != null && adViewSmaato == null) {
			adViewSmaato = new BannerView(activity);
			adViewSmaato.setKeywords(keywords);
			adsContainer.addView(adViewSmaato);
			adViewSmaato.setAdListener(new BannerView.AdListener() {
				@Override
				public void onReceiveAd(BannerView banner, boolean success) {
					Timber.d("Smaato ad received: " + success);
					// One callback carries both outcomes, and success false is handled as a failed
					// request.
					if (success) {
						trackAdReceived();
					} else {
						adRequestFailed();
					}
				}
			});
			adViewSmaato.postDelayed(new Runnable() {
				@Override
				public void run() {
					// onDestroy may run during the delay; the null check then skips both the load
					// and the request tracking.
					if (adViewSmaato != null) {
						adViewSmaato.asyncLoadNewBanner();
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
		if (adViewSmaato != null) {
			adViewSmaato.destroy();
		}
		// Dropped after destroy, so a show after onDestroy creates a fresh banner.
		adViewSmaato = null;
	}

	@Override
	protected void onScreenStateChanged(boolean turnedOn) {
	}
}

/*
 * Ad provider that inflates a local banner layout into the container on the first show and reports
 * it as received at once, with no network request. Subclasses change the layout and the click
 * action by overriding getBannerLayout and onBannerClicked.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import club.ixnezo.R;
import club.ixnezo.fragments.AppsDialogFragment;

/**
 * The program's own banner, shown without an ad network.
 */
public class CustomAdsProvider extends AdProvider {

	private View banner;

	protected CustomAdsProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);
	}

	public void show(int initialDelay) {
		// The banner is added once; later show calls do nothing until onDestroy clears the
		// reference. initialDelay is not used here.
		if (activity != null && banner == null) {
			banner = LayoutInflater.from(activity).inflate(getBannerLayout(), adsContainer, false);
			banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackAdClicked();
					onBannerClicked();
				}
			});
			adsContainer.addView(banner);
			trackAdReceived();
		}
	}

	protected int getBannerLayout() {
		return R.layout.banner_custom_ad;
	}

	/** opens the recommended apps */
	protected void onBannerClicked() {
		// Casts the activity, so this provider works only when hosted by a FragmentActivity.
		new AppsDialogFragment().show(((FragmentActivity) activity).getSupportFragmentManager(), "recommended_apps");
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	protected void onDestroy() {
		// Clearing the reference lets a later show inflate and add a new banner.
		banner = null;
	}

	@Override
	protected void onScreenStateChanged(boolean turnedOn) {
	}
}

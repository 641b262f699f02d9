package club.ixnezo.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.ixnezo.FragmentsListener;
import club.ixnezo.IxneZoActivity;
import club.ixnezo.R;
import club.ixnezo.fragments.SpendRewardsFragment;

/**
 * The program's own banner that offers to remove the ads.
 */
public class RemoveAdsProvider extends AdProvider {

	private View banner;

	protected RemoveAdsProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);
	}

	public void show(int initialDelay) {
		if (activity != null && banner == null) {
			banner = LayoutInflater.from(activity).inflate(R.layout.banner_remove_ads, adsContainer, false);
			banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackAdClicked();
					((FragmentsListener) activity).switchToFragment(IxneZoActivity.indexOf(SpendRewardsFragment.class), true);
				}
			});
			adsContainer.addView(banner);
			trackAdReceived();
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
		banner = null;
	}

	@Override
	protected void onScreenStateChanged(boolean turnedOn) {
	}
}

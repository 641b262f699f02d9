package club.ixnezo.ads;

import android.app.Activity;
import android.view.ViewGroup;

import club.ixnezo.FragmentsListener;
import club.ixnezo.IxneZoActivity;
import club.ixnezo.R;
import club.ixnezo.fragments.SpendRewardsFragment;

/**
 * The program's own banner that offers to remove the ads; it opens the spend page.
 */
public class RemoveAdsProvider extends CustomAdsProvider {

	protected RemoveAdsProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		super(providerType, activity, adsContainer, listener);
	}

	@Override
	protected int getBannerLayout() {
		return R.layout.banner_remove_ads;
	}

	/**
	 * The host activity must implement FragmentsListener. The click swipes, with animation, to the
	 * spend page.
	 */
	@Override
	protected void onBannerClicked() {
		((FragmentsListener) activity).switchToFragment(IxneZoActivity.indexOf(SpendRewardsFragment.class), true);
	}
}

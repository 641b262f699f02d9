/*
 * Base class for banner ad sources. AdProvider.get builds the subclass for a PROVIDER constant,
 * and that subclass puts its view into the shared container when show is called. The lifecycle
 * calls resume, pause, destroy and screenStateChanged first update the shared flags and then
 * forward to the abstract hooks, so subclasses and their ad callbacks see the new state.
 * Subclasses report requests, loads and clicks through the track methods, which log Flurry events
 * tagged with the provider name. When a load fails for good, they report it through
 * adRequestFailed to the listener, such as AdsManager.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import club.ixnezo.App;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class AdProvider {

	/**
	 * Set to null by destroy; subclasses check it in show, so a destroyed provider builds no new
	 * view.
	 */
	protected Activity activity;
	protected ViewGroup adsContainer;
	/**
	 * One-shot flag read by the subclasses' failure callbacks. When it is true, a failed load is
	 * retried once after 2 s and the flag is cleared. When it is false, the failure goes to the
	 * listener.
	 */
	protected boolean retryAdRequest = false;
	/**
	 * Set before onPause or onResume runs, so the hooks and any ad callbacks already see the new
	 * value.
	 */
	protected boolean isPaused = false;
	protected boolean isScreenOn = true;
	protected String keywords = "";

	/**
	 * Each constant carries a display name returned by toString, and that name is the "Provider"
	 * value in every tracking event.
	 */
	public enum PROVIDER {
		CUSTOM("Custom Ad"), REMOVE_ADS("Remove Ads"), ADMOB("Admob"), AMAZON_ADS("Amazon"), SMAATO("Smaato"), AER_SERV("AerServ"), SAMSUNG_ADS("Samsung"), INNERACTIVE("Inneractive"), VSERV("Vserv"), MILLENNIAL(
				"Millennial"), MOPUB("MoPub"), YAHOO("Yahoo");
		private final String name;

		PROVIDER(String s) {
			name = s;
		}

		public String toString() {
			return this.name;
		}
	}

	private final PROVIDER mProviderType;
	private AdProviderListener mListener;
	private SharedPreferences pref;

	protected AdProvider(PROVIDER providerType, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		mProviderType = providerType;
		this.activity = activity;
		this.adsContainer = adsContainer;
		mListener = listener;
		pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Replaces the empty field default for every provider.
		keywords = "battery,power";
	}

	/**
	 * Only six constants map to a subclass; AER_SERV, SAMSUNG_ADS, INNERACTIVE, VSERV, MILLENNIAL
	 * and YAHOO fall through and return null.
	 */
	public static AdProvider get(PROVIDER provider, Activity activity, ViewGroup adsContainer, AdProviderListener listener) {
		switch (provider) {
		case CUSTOM:
			return new CustomAdsProvider(provider, activity, adsContainer, listener);
		case REMOVE_ADS:
			return new RemoveAdsProvider(provider, activity, adsContainer, listener);
		case ADMOB:
			return new AdmobProvider(provider, activity, adsContainer, listener);
		case AMAZON_ADS:
			return new AmazonAdProvider(provider, activity, adsContainer, listener);
		case SMAATO:
			return new SmaatoAdProvider(provider, activity, adsContainer, listener);
		case MOPUB:
			return new MoPubAdProvider(provider, activity, adsContainer, listener);
		}
		return null;
	}

	public PROVIDER getType() {
		return this.mProviderType;
	}

	protected void trackAdRequested() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Provider", mProviderType.toString());
		FlurryAgent.logEvent("Ad requested", params);
		// The request count is kept across launches in the default preferences. Milestone events
		// fire at each power of ten from 100 to 10,000,000; for example, a stored 99 becomes 100
		// and also logs "Ad requested #100".
		int adCounter = pref.getInt("PREFS_KEY_AD_REQUESTED", 0);
		adCounter++;
		if (adCounter == 100 || adCounter == 1000 || adCounter == 10000 || adCounter == 100000 || adCounter == 1000000 || adCounter == 10000000) {
			FlurryAgent.logEvent("Ad requested #" + adCounter);
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("PREFS_KEY_AD_REQUESTED", adCounter);
		// commit writes synchronously on the calling thread before the method returns.
		editor.commit();

	}

	protected void trackAdReceived() {
		// Records whose ad is on screen; destroy clears it to null again.
		App.setDisplayedAdProvider(mProviderType.toString());
		Map<String, String> params = new HashMap<String, String>();
		params.put("Provider", mProviderType.toString());
		FlurryAgent.logEvent("Ad received", params);
	}

	protected void trackAdClicked() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Provider", mProviderType.toString());
		FlurryAgent.logEvent("Ad clicked", params);
	}

	abstract public void show(int initialDelay);

	public void resume() {
		isPaused = false;
		onResume();
	}

	public void pause() {
		isPaused = true;
		onPause();
	}

	/**
	 * The adsContainer check makes a second call do nothing. Views are removed before the subclass
	 * hook releases its ad view, and the fields are nulled last, so later show calls skip because
	 * activity is null.
	 */
	public void destroy() {
		if (adsContainer != null) {
			App.setDisplayedAdProvider(null);
			adsContainer.removeAllViews();
			onDestroy();
			activity = null;
			adsContainer = null;
		}
	}
	
	public void screenStateChanged(boolean turnedOn) {
		isScreenOn = turnedOn;
		onScreenStateChanged(turnedOn);
	}

	abstract public void onResume();

	abstract public void onPause();

	abstract protected void onDestroy();
	
	abstract protected void onScreenStateChanged(boolean turnedOn);

	/**
	 * Subclasses call this only once their own single retry is used up.
	 */
	protected void adRequestFailed() {
		if (mListener != null) {
			mListener.adRequestFailed(mProviderType);
		}
	}

	public interface AdProviderListener {
		void adRequestFailed(PROVIDER adProvider);
	}
}

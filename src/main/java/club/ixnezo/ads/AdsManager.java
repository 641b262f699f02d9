/*
 * Chooses which ad provider runs, creates it through AdProvider.get, and replaces it when
 * settings, connectivity or load failures require it. loadAd picks a provider from the stored
 * preference and the user's country, falling back to a weighted random pick. It then shows that
 * provider at once, tears it down while ads are disabled, or parks it in providerWaitingToLoad
 * while offline. Two runnables on retryHandler react to connectivity: one loads a waiting provider
 * 5 s after the device reconnects, and one destroys the active provider if the device is still
 * offline 5 s after losing the connection. Screen messages from BatteryStateService go to the
 * active provider, and the host calls resume, pause and destroy in step with its own lifecycle.
 */
package club.ixnezo.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import club.ixnezo.App;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.Util;

import java.util.Random;

public class AdsManager implements AdProvider.AdProviderListener {

	private static final String TAG = "AdsManager";
	private AdProvider activeProvider;
	private Activity activity;
	private ViewGroup adsContainer;
	private boolean isDeviceConnected;
	private Handler screenStateHandler;
	private String preferredAdProvider;
	private String userCountry;
	private Handler retryHandler;
	private Runnable retryAdRequestTask;
	private Runnable cancelAdRequestTask;
	private SharedPreferences prefs;
	/**
	 * Provider chosen while offline; onConnectivityChanged schedules it once the device
	 * reconnects.
	 */
	private AdProvider.PROVIDER providerWaitingToLoad;
	private final Random random = new Random();
	/**
	 * Static, so adRequestFailed calls from every manager instance take turns on one lock.
	 */
	private final static Object syncObject = new Object();

	/** marks if ad provider settings have been changed and we need to load the current ad from scratch */
	private static boolean adProviderSettingsChanged = false;

	public AdsManager(Activity activity, ViewGroup adsContainer) {
		this.activity = activity;
		this.adsContainer = adsContainer;
		retryHandler = new Handler();
		isDeviceConnected = Util.isDeviceConnected(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		screenStateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 4: screen off, 5: screen on
				if (msg.what == BatteryStateService.MESSAGE_SCREEN_ON_OFF_CHANGED) {
					// msg.obj is cast to Boolean. Only screen-off is forwarded from this message;
					// screen-on reaches providers through the user-present message instead.
					if (!((Boolean) msg.obj)) {
						onScreenStateChanged(false);
					}
				} else if (msg.what == BatteryStateService.MESSAGE_USER_PRESENT) {
					onScreenStateChanged(true);
				}
			}
		};
		// Stays registered for the manager's lifetime, and destroy unregisters it.
		BatteryStateService.registerBatteryStateHandler(screenStateHandler);
	}

	public void loadAd(int initialDelay) {
		adProviderSettingsChanged = false;
		// find out which ad provider to run
		userCountry = Util.getCurrentUserCountry(activity);
		AdProvider.PROVIDER newProvider = null;
		// Preference values: "1" picks by country, "3" forces Amazon, "15" forces MoPub, and
		// anything else falls through to the random fallback. For example, "1" with country "BR"
		// leaves newProvider null, so getFallbackProvider decides.
		preferredAdProvider = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(App.PREFS_KEY_AD_PROVIDER(), "1");
		if (preferredAdProvider.equalsIgnoreCase("1")) {
			// show the best possible ad for the region/country
			if (Util.isNotNullOrEmpty(userCountry) && (
					userCountry.equalsIgnoreCase("US") || 
					userCountry.equalsIgnoreCase("GB") ||
					userCountry.equalsIgnoreCase("FR") || 
					userCountry.equalsIgnoreCase("IT") ||
					userCountry.equalsIgnoreCase("DE") || 
					userCountry.equalsIgnoreCase("ES") ||
					userCountry.equalsIgnoreCase("IN") || 
					userCountry.equalsIgnoreCase("JP") ||
					userCountry.equalsIgnoreCase("CN")
					)) {
				newProvider = AdProvider.PROVIDER.AMAZON_ADS;
			}
		} else if (preferredAdProvider.equalsIgnoreCase("3")) {
			newProvider = AdProvider.PROVIDER.AMAZON_ADS;
		} else if (preferredAdProvider.equalsIgnoreCase("15")) {
			newProvider = AdProvider.PROVIDER.MOPUB;
		}
		if (newProvider == null) {
			newProvider = getFallbackProvider();
		}
		// A new load replaces any pending reconnect retry and any provider that was waiting.
		cancelCurrentAdRequestRetry();
		providerWaitingToLoad = null;
		if (isDisabled()) {
			cleanProvider();
		} else if (isDeviceConnected) {
			// try to load the ad immediately
			if (activeProvider != null) {
				// An existing provider of the same type is kept and its show is called again. A
				// provider of a different type is destroyed first, so its views leave the
				// container before the new one adds its own.
				if (activeProvider.getType() != newProvider) {
					activeProvider.destroy();
					activeProvider = AdProvider.get(newProvider, activity, adsContainer, this);
				}
			} else {
				activeProvider = AdProvider.get(newProvider, activity, adsContainer, this);
			}
			activeProvider.show(initialDelay);
		} else {
			// we don't have connectivity, schedule an ad request once connected again
			providerWaitingToLoad = newProvider;
		}
	}

	private boolean isDisabled() {
		// Ads stay off while the stored epoch-millisecond value lies in the future; the default 0
		// never disables them.
		return prefs.getLong("PREFS_KEY_ADS_DISABLED_UNTIL", 0) > System.currentTimeMillis();
	}

	private AdProvider.PROVIDER getFallbackProvider() {
		// Draws 0 to 5: 0 gives Amazon (1/6) and 1 to 4 give MoPub (4/6). A 5 draws again, which
		// gives Remove Ads with a 1/48 chance overall and Custom with 7/48.
		int nextProvider = random.nextInt(6) ;
		if (nextProvider == 0) {
			return AdProvider.PROVIDER.AMAZON_ADS;
		} else if (nextProvider >= 1  && nextProvider <= 4) {
			return AdProvider.PROVIDER.MOPUB;
		} else {
			 if(random.nextInt(8) == 0) {
				 return AdProvider.PROVIDER.REMOVE_ADS;
			 }
		}
		return AdProvider.PROVIDER.CUSTOM;
	}

	public static void onAdProviderSettingsChanged() {
		adProviderSettingsChanged = true;
	}

	public void resume() {
		isDeviceConnected = Util.isDeviceConnected(activity);
		// Settings changed elsewhere force a full reload after 1 second; the old provider is resumed
		// first, since the reload keeps a provider of the same type.
		if (activeProvider != null && !adProviderSettingsChanged) {
			activeProvider.resume();
		} else {
			if (activeProvider != null) {
				activeProvider.resume();
			}
			// The 1000 ms value is passed on to show as its initial delay.
			loadAd(1000);
		}
	}

	public void pause() {
		if (activeProvider != null) {
			activeProvider.pause();
		} else {
			// With no provider, the pending retry and cancel tasks are dropped so neither fires
			// while paused.
			cancelCurrentAdRequestRetry();
			cancelCurrentAdRequestCancel();
		}
	}

	public void destroy() {
		// Unregistered first, so no screen message reaches the manager after its fields are
		// cleared.
		BatteryStateService.unregisterBatteryStateHandler(screenStateHandler);
		cleanProvider();
		activity = null;
		adsContainer = null;
	}

	private void cleanProvider() {
		if (activeProvider != null) {
			activeProvider.destroy();
			activeProvider = null;
		}
	}

	public void onConnectivityChanged() {
		isDeviceConnected = Util.isDeviceConnected(activity);
		if (isDeviceConnected) {
			if (providerWaitingToLoad != null) {
				// The waiting provider is not loaded at once; the retry task runs 5 s later.
				scheduleAdRequestRetry(providerWaitingToLoad);
				providerWaitingToLoad = null;
			}
		} else if (activeProvider != null) {
			// A showing provider is destroyed only if the device is still offline after 5 s, so
			// short drops keep the ad.
			scheduleAdRequestCancel();
		}
	}

	/** called by the screen state monitor
	 * 
	 * @param turnedOn */
	public void onScreenStateChanged(boolean turnedOn) {
		if (activeProvider != null) {
			activeProvider.screenStateChanged(turnedOn);
		}
	}

	/**
	 * Each call replaces any pending retry and also drops a pending cancel, since the connection
	 * is back. When it runs, it repeats loadAd's decision for the given provider with no initial
	 * delay. It checks activity again because destroy may have run in the meantime.
	 */
	private synchronized void scheduleAdRequestRetry(final AdProvider.PROVIDER provider) {
		cancelCurrentAdRequestRetry();
		cancelCurrentAdRequestCancel();
		retryAdRequestTask = new Runnable() {

			@Override
			public void run() {
				retryAdRequestTask = null;
				if (activity != null) {
					if (isDisabled()) {
						cleanProvider();
					} else if (isDeviceConnected) {
						// try to load the ad immediately
						if (activeProvider != null) {
							if (activeProvider.getType() != provider) {
								activeProvider.destroy();
								activeProvider = AdProvider.get(provider, activity, adsContainer, AdsManager.this);
							}
						} else {
							activeProvider = AdProvider.get(provider, activity, adsContainer, AdsManager.this);
						}
						activeProvider.show(0);
					} else {
						// we don't have connectivity, schedule an ad request once connected again
						providerWaitingToLoad = provider;
					}
				}

			}
		};
		retryHandler.postDelayed(retryAdRequestTask, 5 * 1000);
	}

	private synchronized void scheduleAdRequestCancel() {
		// At most one cancel task is pending, so repeated disconnects within 5 s do not push it
		// back.
		if (cancelAdRequestTask == null) {
			cancelAdRequestTask = new Runnable() {

				@Override
				public void run() {
					cancelAdRequestTask = null;
					// cancel ad request/ad display
					if (!isDeviceConnected) {
						cleanProvider();
					}
				}
			};
			retryHandler.postDelayed(cancelAdRequestTask, 5 * 1000);
		}
	}

	private void cancelCurrentAdRequestRetry() {
		if (retryAdRequestTask != null) {
			retryHandler.removeCallbacks(retryAdRequestTask);
			retryAdRequestTask = null;
		}
	}

	private void cancelCurrentAdRequestCancel() {
		if (cancelAdRequestTask != null) {
			retryHandler.removeCallbacks(cancelAdRequestTask);
			cancelAdRequestTask = null;
		}
	}

	@Override
	public void adRequestFailed(AdProvider.PROVIDER provider) {
		synchronized (syncObject) {
			cleanProvider();
			if (activity != null) {
				AdProvider.PROVIDER nextProvider = getFallbackProvider();
				if (isDisabled()) {
					cleanProvider();
				} else if (isDeviceConnected) {
					activeProvider = AdProvider.get(nextProvider, activity, adsContainer, this);
					activeProvider.show(500);
				} else {
					providerWaitingToLoad = nextProvider;
				}
			}
		}
	}
}

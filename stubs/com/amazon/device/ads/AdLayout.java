/*
 * Stand-in for Amazon's banner view (com.amazon.device.ads), which no registry here serves:
 * it shows a placeholder banner instead of an ad.
 */
package com.amazon.device.ads;

import android.app.Activity;

import placeholder.ads.PlaceholderBanner;

public class AdLayout extends PlaceholderBanner implements Ad {

    private AdListener listener;

    /**
     * The size is ignored in this stub, whereas Amazon's AdLayout uses it to size the banner.
     */
    public AdLayout(Activity activity, AdSize size) {
        super(activity, "Amazon", 0xFFE65100);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        return loadAd(new AdTargetingOptions());
    }

    public boolean loadAd(AdTargetingOptions options) {
        load(new LoadListener() {
            @Override
            public void onLoaded(boolean success) {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
                } else {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.NETWORK_ERROR, "No network connection"));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}

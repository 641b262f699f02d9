/*
 * Stand-in for MoPub's banner view (com.mopub.mobileads), which no registry here serves:
 * it shows a placeholder banner instead of an ad.
 */
package com.mopub.mobileads;

import android.content.Context;

import placeholder.ads.PlaceholderBanner;

public class MoPubView extends PlaceholderBanner {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner);
    }

    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context, "MoPub", 0xFF6A1B9A);
    }

    /**
     * The unit id is ignored in this stub, whereas MoPub uses it to choose which ads to request.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        load(new LoadListener() {
            @Override
            public void onLoaded(boolean success) {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onBannerLoaded(MoPubView.this);
                } else {
                    listener.onBannerFailed(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}

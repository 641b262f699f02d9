/*
 * Stand-in for MoPub's banner view (com.mopub.mobileads), which no registry here serves:
 * it shows a placeholder banner instead of an ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import placeholder.ads.PlaceholderBanner;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner);
    }

    private final PlaceholderBanner banner;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
        banner = new PlaceholderBanner(context, "MoPub", 0xFF6A1B9A);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        banner.load(new PlaceholderBanner.LoadListener() {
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

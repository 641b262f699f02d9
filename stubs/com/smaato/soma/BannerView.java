/*
 * Stand-in for Smaato's banner view (com.smaato.soma), which no registry here serves:
 * it shows a placeholder banner instead of an ad.
 */
package com.smaato.soma;

import android.content.Context;

import placeholder.ads.PlaceholderBanner;

public class BannerView extends PlaceholderBanner {

    public interface AdListener {
        void onReceiveAd(BannerView banner, boolean success);
    }

    private AdListener listener;

    public BannerView(Context context) {
        super(context, "Smaato", 0xFF00838F);
    }

    public void setKeywords(String keywords) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        load(new LoadListener() {
            @Override
            public void onLoaded(boolean success) {
                if (listener != null) {
                    listener.onReceiveAd(BannerView.this, success);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}

/*
 * Stand-in for AdMob's banner view (com.google.android.gms.ads), which no registry here serves:
 * it shows a placeholder banner instead of an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import placeholder.ads.PlaceholderBanner;

public class AdView extends PlaceholderBanner {

    private AdListener listener;

    public AdView(Context context) {
        super(context, "AdMob", 0xFF1565C0);
    }

    public void setAdSize(AdSize size) {
    }

    /**
     * The unit id is ignored in this stub, whereas AdMob uses it to choose which ads to request.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        load(new LoadListener() {
            @Override
            public void onLoaded(boolean success) {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }
}

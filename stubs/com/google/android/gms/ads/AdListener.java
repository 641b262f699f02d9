/* Stand-in for AdMob's listener (com.google.android.gms.ads), which no registry here serves. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}

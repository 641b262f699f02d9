/* Stand-in for AdMob's request (com.google.android.gms.ads), which no registry here serves. */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

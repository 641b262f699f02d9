/*
 * Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which no registry here serves:
 * events go to the log instead of the analytics service.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /**
     * Events only go to the log here; the real FlurryAgent sends them to its service.
     */
    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}

/*
 * Stand-in for the Tapjoy SDK entry point (com.tapjoy.Tapjoy), which no registry here serves.
 * Rewarded videos count as purchases, so the stand-in is not connected: nothing in the program
 * connects it, only a test's own call to setConnected.
 */
package com.tapjoy;

public final class Tapjoy {

    private static volatile boolean connected = false;

    private Tapjoy() {
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    /** test hook: what a finished (or dropped) connection to the service would set */
    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }
}

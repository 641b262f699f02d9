/*
 * Stand-in for Tapjoy's TJPlacementVideoListener (com.tapjoy), which no registry here serves: the
 * video callbacks the program implements.
 */
package com.tapjoy;

public interface TJPlacementVideoListener {

    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String error);

    void onVideoComplete(TJPlacement placement);
}

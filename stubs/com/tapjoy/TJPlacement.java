/*
 * Stand-in for Tapjoy's TJPlacement (com.tapjoy), which no registry here serves. A request succeeds
 * only while Tapjoy is connected; the content is a placeholder video of VIDEO_MILLIS that plays
 * without a picture. All callbacks come on the main thread, in the order the SDK would send them.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    /** how long the placeholder video runs */
    public static final long VIDEO_MILLIS = 3000;

    private final TJPlacementListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TJPlacementVideoListener videoListener;
    private boolean contentAvailable = false;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void requestContent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    contentAvailable = false;
                    listener.onRequestFailure(TJPlacement.this, new TJError("Tapjoy is not connected"));
                    return;
                }
                contentAvailable = true;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoListener != null) {
                    videoListener.onVideoComplete(TJPlacement.this);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        }, VIDEO_MILLIS);
    }
}

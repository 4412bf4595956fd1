// Stand-in for the Tapjoy offer SDK (com.tapjoy), an ad service that is not rebuilt here: a requested
// placement's content is at once available and ready; showing it shows, plays its video (with a video
// listener) and dismisses it.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Callbacks run at once on the caller's thread. Tapjoy answers asynchronously.
     */
    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent " + name);
        ready = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        Log.i(Tapjoy.TAG, "showContent " + name);
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
            videoListener.onVideoComplete(this);
        }
        ready = false;
        listener.onContentDismiss(this);
    }
}

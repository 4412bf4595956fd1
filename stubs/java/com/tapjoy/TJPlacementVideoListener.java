// Stand-in for the Tapjoy offer SDK (com.tapjoy), an ad service that is not rebuilt here.
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}

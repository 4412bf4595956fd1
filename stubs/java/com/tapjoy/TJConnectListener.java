// Stand-in for the Tapjoy offer SDK (com.tapjoy), an ad service that is not rebuilt here.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}

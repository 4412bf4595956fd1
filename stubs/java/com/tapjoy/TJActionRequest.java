// Stand-in for the Tapjoy offer SDK (com.tapjoy), an ad service that is not rebuilt here: a purchase or
// reward request that the app completes.
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}

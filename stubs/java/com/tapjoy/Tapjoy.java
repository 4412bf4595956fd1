// Stand-in for the Tapjoy offer SDK (com.tapjoy), an ad service that is not rebuilt here: connect
// succeeds at once, and what the app hands it is logged under the tag "Tapjoy".
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {

    static final String TAG = "Tapjoy";

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        Log.i(TAG, "connect " + sdkKey);
        // Called before connect returns; the SDK calls back only after its server replies.
        listener.onConnectSuccess();
    }

    public static void setActivity(Activity activity) {
        Log.i(TAG, "setActivity " + activity.getClass().getSimpleName());
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart");
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop");
    }

    public static void trackPurchase(String skuDetails, String purchaseData, String signature, String campaignId) {
        Log.i(TAG, "trackPurchase " + skuDetails);
    }
}

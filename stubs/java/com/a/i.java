// Stand-in for the tracking SDK (com.a), a tracking service that is not rebuilt here: keeps nothing
// remote, and logs what the app hands it under the tag "Tracking".
package com.a;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class i {

    static final String TAG = "Tracking";
    private static final i instance = new i();

    public static i c() {
        return instance;
    }

    // debug log
    public void a(boolean debug) {
        Log.i(TAG, "debug " + debug);
    }

    // customer user id
    public void a(String customerUserId) {
        Log.i(TAG, "customerUserId " + customerUserId);
    }

    // init with the dev key and the conversion listener
    public void a(String devKey, g listener, Context context) {
        Log.i(TAG, "init " + devKey);
    }

    // start tracking
    public void a(Application application, String devKey) {
        Log.i(TAG, "startTracking " + devKey);
    }

    // track an event
    public void a(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + new TreeMap<String, Object>(eventValues));
    }
}

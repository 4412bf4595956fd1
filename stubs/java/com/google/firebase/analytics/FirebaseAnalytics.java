// Stand-in for Firebase Analytics, an analytics service that is not rebuilt here: logs each event
// under the tag "FirebaseAnalytics" and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * A null params throws here, while Firebase accepts null.
     */
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<String, Object>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        Log.i("FirebaseAnalytics", name + " " + values);
    }
}

/*
 * Supplies the server base URL and records analytics events. logEvent hands each event to i.c().a
 * and to Firebase Analytics. logAppStart builds a "start" event from a launch counter kept in
 * preferences.
 */
package info.zenberex.fwe.labuesu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.a.i;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ServerConfig {



    public static int launchCount = 0;


    static FirebaseAnalytics firebaseAnalytics;

    public static String getBaseUrl() {
        // A JVM system property "labuesu.baseUrl" overrides the built-in default.
        return System.getProperty("labuesu.baseUrl", "https://app.example/");
    }

    // Counts app launches and logs a "start" event with the count and the hour in Tokyo.
    public static void logAppStart(Context context) {

        SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        // The counter is kept in "user_pref", so the first launch stores 1. apply() writes it
        // asynchronously.
        int count = pref.getInt("APP_LAUNCH_COUNT", 0);
        count += 1;

        SharedPreferences.Editor e = pref.edit();
        e.putInt("APP_LAUNCH_COUNT", count);
        e.apply();

        // Pattern "H" gives the unpadded hour 0–23, for example "9" for 09:40 Tokyo time.
        DateFormat df = new SimpleDateFormat("H");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String time = df.format(new Date(System.currentTimeMillis()));

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("start_count", String.valueOf(count));
        eventValue.put("start_time", time);
        logEvent(context, "start", eventValue);

    }

    public static void logEvent(Context context, String eventName, Map<String, Object> values) {
        i.c().a(context, eventName, values);

        // The Firebase instance is created on the first event and cached in the static field.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Every value is converted with toString(), so Firebase receives only string
            // parameters.
            bundle.putString(entry.getKey(), entry.getValue().toString());
        }
        firebaseAnalytics.logEvent(eventName, bundle);
    }


}

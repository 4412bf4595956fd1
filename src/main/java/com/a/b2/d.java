package com.a.b2;

import android.os.Bundle;

public class d {
    private final Bundle a;

    public d(Bundle bundle) {
        this.a = bundle;
    }

    /** Returns the install referrer. */
    public String a() {
        return this.a.getString("install_referrer");
    }

    /** Returns click time of referrer URL in seconds. */
    public long b() {
        // Both timestamps use Bundle.getLong, so a missing key yields 0 rather than null.
        return this.a.getLong("referrer_click_timestamp_seconds");
    }

    /** Returns app installation start time in seconds. */
    public long c() {
        return this.a.getLong("install_begin_timestamp_seconds");
    }
}

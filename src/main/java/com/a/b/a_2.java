package com.a.b;

// Markers and hosts that identify deep links.
public interface a_2 {
    /**
     * Mixes a query marker with host names.
     */
    String[] a = {"af_deeplink=true", "onelink.me", "onelink.com", "appsflyer.com", "appsflyer.link"};
}

// Stand-in for the Crosswalk web engine (org.xwalk.core): hands cookies on to android.webkit.CookieManager.
package org.xwalk.core;

import android.webkit.CookieManager;

/**
 * Stores cookies in the system WebView jar, unlike Crosswalk's own store.
 */
public class XWalkCookieManager {

    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager.setAcceptFileSchemeCookies(accept);
    }

    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public void flushCookieStore() {
        CookieManager.getInstance().flush();
    }
}

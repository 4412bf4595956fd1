// Stand-in for the Crosswalk web engine (org.xwalk.core), a renderer that isn't here. It runs no
// JavaScript: a javascript: URL is kept as run. Other URLs go through the resource client as in the
// engine (override, load started, intercept on a background thread, else its own fetch), and the
// answer becomes the page shown; a fetch that fails is reported as a load error. As in the engine,
// load throws when called off the UI thread.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends View {

    static final String TAG = "XWalkView";

    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private final Map<String, Object> javascriptInterfaces = new HashMap<String, Object>();
    private final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final List<String[]> history = new ArrayList<String[]>();
    int historyIndex = -1;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /** The object that page scripts reach under name. */
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(this);
    }

    public String getUrl() {
        return historyIndex < 0 ? null : history.get(historyIndex)[0];
    }

    /** The page shown. */
    public String getContent() {
        return historyIndex < 0 ? null : history.get(historyIndex)[1];
    }

    /** The javascript: URLs run, oldest first. */
    public List<String> getScripts() {
        return scripts;
    }

    public void load(String url, String content) {
        load(url, content, null);
    }

    public void load(final String url, String content, final Map<String, String> headers) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("XWalkView.load called off the UI thread");
        }
        // A javascript: URL is only added to the list and logged, never run, unlike Crosswalk,
        // which runs the script in the current page.
        if (url.startsWith("javascript:")) {
            scripts.add(url);
            Log.i(TAG, "run " + url);
            return;
        }
        if (content != null) {
            show(url, content);
            return;
        }
        if (resourceClient.shouldOverrideUrlLoading(this, url)) {
            return;
        }
        resourceClient.onLoadStarted(this, url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String page = null;
                String error = null;
                try {
                    WebResourceResponse response = resourceClient.shouldInterceptLoadRequest(XWalkView.this, url);
                    page = read(response != null ? response.getData() : fetch(url, headers));
                } catch (IOException e) {
                    error = e.toString();
                }
                final String finalPage = page;
                final String finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            Log.i(TAG, "load error " + url + ": " + finalError);
                            resourceClient.onReceivedLoadError(XWalkView.this, -1, finalError, url);
                        } else {
                            show(url, finalPage);
                            resourceClient.onLoadFinished(XWalkView.this, url);
                        }
                    }
                });
            }
        }).start();
    }

    private InputStream fetch(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection.getInputStream();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private void show(String url, String content) {
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(new String[]{url, content});
        historyIndex = history.size() - 1;
        Log.i(TAG, "show " + url);
    }

    /**
     * Only logs, unlike Crosswalk, where this pauses layout, parsing and JavaScript timers for
     * every view.
     */
    public void pauseTimers() {
        Log.i(TAG, "pauseTimers");
    }

    public void resumeTimers() {
        Log.i(TAG, "resumeTimers");
    }

    public void onHide() {
        Log.i(TAG, "onHide");
    }

    public void onShow() {
        Log.i(TAG, "onShow");
    }

    /**
     * Only logs, unlike Crosswalk, which tears down the view's engine and frees its resources
     * here.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}

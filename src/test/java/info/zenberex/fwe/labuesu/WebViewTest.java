/*
 * Robolectric tests that drive the game activity's web view against a local GameServer and check
 * what the page sees and sends: request headers and cookies, the load-error dialog, the "android"
 * JavaScript bridge's post and submit, overlapping loads, external links and lifecycle forwarding.
 * Each test calls launch first. The bridge helper runs a bridge call on a worker thread, as page
 * script would, and then idles the main thread so that the work the call posts runs. scriptsAfter
 * builds on it and returns only the scripts that this one call queued on the web view.
 */
package info.zenberex.fwe.labuesu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class WebViewTest extends AppTest {

    /**
     * Reads ServerConfig on each call instead of keeping the URL in a field, so later calls get
     * whatever ServerConfig answers at that moment.
     */
    String base() {
        return ServerConfig.getBaseUrl();
    }

    @Test
    public void appPagesCarryHeadersCookieAndFirstSocialId() {
        launch();
        RecordedRequest top = requests("/game/top/index").get(0);
        String socialId = activity.getSharedPreferences("user_pref", 0).getString("X-Open-Social-Id", null);
        // The first app page request goes out without an X-Open-Social-Id header, yet a social id
        // is stored in user_pref right after it.
        assertNull(top.getHeader("X-Open-Social-Id"));
        assertNotNull(socialId);
        assertEquals(activity.getSharedPreferences("user_pref", 0).getString("USER-AGENT", null), top.getHeader("User-Agent"));
        assertTrue(activity.getCookies().startsWith("SESSION="));

        // a new session answers another id: the first one stays
        CookieManager.getInstance().removeAllCookies(null);
        // With no SESSION cookie left, GameServer.session starts a new session from its counter,
        // and its answer carries another social id (for example, session 2 gives 10000002).
        activity.webView.load(base() + "game/shop/buyfinish", null);
        ImageView loading = activity.findViewById(R.id.loadingView);
        // These checks run before any idling, so the loading animation must already be showing and
        // running when load returns.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(((AnimationDrawable) loading.getDrawable()).isRunning());
        Host.idleUntil(() -> activity.webView.getUrl().endsWith("buyfinish"));
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(((AnimationDrawable) loading.getDrawable()).isRunning());
        String session = activity.getCookies();
        // The new session's cookie differs from the one the first request sent.
        assertNotEquals(top.getHeader("Cookie"), session);
        activity.webView.load(base() + "game/top/index", null);
        Host.idleUntil(() -> requests("/game/top/index").size() == 2);
        RecordedRequest next = requests("/game/top/index").get(1);
        assertEquals(session, next.getHeader("Cookie"));
        // The stored id from the first session is still sent, even though the second session's
        // answers carried a different one.
        assertEquals(socialId, next.getHeader("X-Open-Social-Id"));
        assertEquals(socialId, activity.getSharedPreferences("user_pref", 0).getString("X-Open-Social-Id", null));

        // what the engine fetches itself
        assertTrue(activity.isAppPageUrl(base() + "game/mypage?id=1", true));
        // The flag decides whether a script under game/ counts: main.js passes with false and
        // fails with true.
        assertTrue(activity.isAppPageUrl(base() + "game/main.js", false));
        assertFalse(activity.isAppPageUrl(base() + "game/main.js", true));
        assertFalse(activity.isAppPageUrl(base() + "assets/bg", false));
        assertFalse(activity.isAppPageUrl(base() + "img/a.png", false));
        assertFalse(activity.isAppPageUrl(base() + "css/a.css", false));
        assertFalse(activity.isAppPageUrl("https://other.example/game/top/index", false));
        // A URL that only contains the base URL in its query must not count as an app page.
        assertFalse(activity.isAppPageUrl("https://other.example/game/top/index?from=" + base(), true));
    }

    @Test
    public void loadErrorDialogOffersTitleAndRetry() throws Exception {
        launch();
        // The port is kept so that the server restarted below answers on the same base URL.
        int port = new URL(base()).getPort();
        String failing = base() + "game/shop/buyfinish";
        // Runs the same failure twice, once for each dialog button.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // With the server down, the load below fails and brings up the error dialog.
            host.server.stop();
            activity.webView.load(failing, null);
            Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("通信エラー", shadowOf(dialog).getTitle());
            assertEquals("タイトル", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            assertEquals("リトライ", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

            // Started before the click so that the load the button triggers finds a server.
            GameServer again = new GameServer(root);
            again.start(port);
            dialog.getButton(button).performClick();
            // Worked case: the positive button must open the top page, and the negative one must
            // reload the URL that failed.
            String shown = button == DialogInterface.BUTTON_POSITIVE ? "/game/top/index" : "/game/shop/buyfinish";
            // Waits for a recorded request as well as the URL, so that the path check below has a
            // request to read.
            Host.idleUntil(() -> activity.webView.getUrl().equals(base() + shown.substring(1)) && !again.requests.isEmpty());
            assertEquals(shown, again.requests.get(0).getPath());
            again.stop();
            // Clears the shown dialog so that the next iteration's wait matches only a new dialog.
            ShadowDialog.reset();
        }
    }

    /** Calls the bridge as the page's script does, off the main thread, then runs what it posts. */
    void bridge(BridgeCall call) throws Exception {
        // The page's script reaches the bridge under the name "android".
        JsRelay android = (JsRelay) activity.webView.getJavascriptInterface("android");
        Thread script = new Thread(() -> call.run(android));
        script.start();
        // Joining first makes sure the call has finished before the main thread runs what it
        // posted.
        script.join();
        Host.idleUntil(() -> true);
    }

    interface BridgeCall {
        void run(JsRelay android);
    }

    List<String> scriptsAfter(BridgeCall call) throws Exception {
        // Counts the scripts already queued so that only the ones this call adds are returned.
        int before = activity.webView.getScripts().size();
        bridge(call);
        List<String> scripts = activity.webView.getScripts();
        // Copied because subList is a view backed by the web view's list.
        return new ArrayList<String>(scripts.subList(before, scripts.size()));
    }

    @Test
    public void postConvertsAnswerForThePage() throws Exception {
        launch();
        Files.createDirectories(new File(root, "api").toPath());
        Files.write(new File(root, "api/json").toPath(), "{\"gold\":10}".getBytes());
        Files.write(new File(root, "api/text").toPath(), "say \"hi\" C:\\new".getBytes());
        Files.write(new File(root, "api/xml").toPath(), "<?xml version=\"1.0\"?><xml><gold>10</gold><name>hero's\nC:\\sword</name></xml>".getBytes());
        // The JSON answer reaches the script followed by the platform line separator, so the
        // expected text depends on the platform.
        String nl = System.lineSeparator();

        // On success the result is "javascript:var <name> = <converted answer>;" and then the
        // success and final scripts, each on its own line.
        assertEquals(List.of("javascript:var r = {\"gold\":10}" + nl + ";\nok();\ndone();"),
                scriptsAfter(a -> a.post(base() + "api/json", "id=1", "r", "ok();", "ng();", "done();")));
        RecordedRequest post = requests("/api/json").get(0);
        assertEquals("POST", post.getMethod());
        assertEquals("id=1", post.getBody().readUtf8());
        // The app's own host receives this marker header with the value "gl", along with the
        // activity's cookies.
        assertEquals("gl", post.getHeader("X-NOVEL-APPLICATION"));
        assertEquals(activity.getCookies(), post.getHeader("Cookie"));
        // A relative URL works like a full one. Plain text becomes a double-quoted script string:
        // its double quotes turn into single quotes and each backslash is doubled, so C:\new
        // arrives as C:\\new.
        assertEquals(List.of("javascript:var r = \"say 'hi' C:\\\\new\";\nok();\ndone();"),
                scriptsAfter(a -> a.post("api/text", "", "r", "ok();", "ng();", "done();")));
        // XML becomes an object literal of the root's children with quoted keys: 10 stays a
        // number, and the text value has its apostrophe escaped, its newline written as \n and its
        // backslash doubled, with a trailing ", " before the closing brace.
        assertEquals(List.of("javascript:var r = {'gold' : 10, 'name' : 'hero\\'s\\nC:\\\\sword', };\nok();\ndone();"),
                scriptsAfter(a -> a.post(base() + "api/xml", "", "r", "ok();", "ng();", "done();")));

        // another host gets neither the app's headers nor its cookies
        GameServer other = new GameServer(root);
        String otherBase = other.start(0);
        // The answer from another host still turns into one script.
        assertEquals(1, scriptsAfter(a -> a.post(otherBase + "api/json", "", "r", "ok();", "ng();", "done();")).size());
        assertNull(other.requests.get(0).getHeader("Cookie"));
        assertNull(other.requests.get(0).getHeader("X-NOVEL-APPLICATION"));
        other.stop();
        // With that server stopped, the failure script and the final script are joined with no
        // newline and no variable.
        assertEquals(List.of("javascript:ng();done();"),
                scriptsAfter(a -> a.post(otherBase + "api/json", "", "r", "ok();", "ng();", "done();")));
    }

    @Test
    public void submitShowsAnswerAsPageAndKeepsCookie() throws Exception {
        launch();
        // With cookies cleared, the SESSION cookie checked at the end must come from the submit's
        // answer.
        CookieManager.getInstance().removeAllCookies(null);
        bridge(a -> a.submit("game/shop/buyfinish", "item=1"));
        // The posted answer becomes the page itself, at the submitted URL resolved against the
        // base URL.
        assertEquals(base() + "game/shop/buyfinish", activity.webView.getUrl());
        assertTrue(activity.webView.getContent().contains("Purchase complete"));
        assertEquals("item=1", requests("/game/shop/buyfinish").get(0).getBody().readUtf8());
        assertTrue(activity.getCookies().startsWith("SESSION="));
    }

    @Test
    public void pagesLoadingTogetherEachGetTheirOwnAnswer() throws Exception {
        launch();
        GameServer slow = new GameServer(root) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = super.dispatch(request);
                // Only the top page is delayed (500 ms before headers), so the load started second
                // answers first.
                return request.getPath().equals("/game/top/index") ? response.setHeadersDelay(500, TimeUnit.MILLISECONDS) : response;
            }
        };
        // The loads below assume that base() now returns this slow server's URL.
        System.setProperty("labuesu.baseUrl", slow.start(0));
        activity.webView.load(base() + "game/top/index", null);
        // Gives the first load time to be in flight before the second starts.
        Thread.sleep(100);
        activity.webView.load(base() + "game/shop/buyfinish", null);
        Host.idleUntil(() -> activity.webView.getUrl().equals(base() + "game/top/index"));
        // The final content must be the top page's own file, so neither answer is shown in place
        // of the other.
        assertEquals(new String(Files.readAllBytes(new File(root, "game/top/index").toPath()), "UTF-8"), activity.webView.getContent());
        slow.stop();
    }

    @Test
    public void externalUrlOpensChromeElseABrowser() {
        launch();
        navigate("external-url://https://example.com/news");
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chrome.getAction());
        assertEquals(Uri.parse("https://example.com/news"), chrome.getData());
        // By default the link is sent straight to the Chrome package.
        assertEquals("com.android.chrome", chrome.getComponent().getPackageName());

        // From here on, Robolectric starts only intents that some registered activity resolves,
        // and Chrome is not registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        navigate("external-url://https://example.com/news");
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(view.getData(), fallback.getData());
        // The fallback is an implicit VIEW intent for the same URL, left for whichever browser
        // resolves it.
        assertNull(fallback.getComponent());
    }

    @Test
    public void lifecycleReachesWebViewAndBilling() {
        launch();
        // Drops earlier log entries so that only the calls made below are compared.
        ShadowLog.clear();
        controller.pause().resume().newIntent(new Intent("next"));
        navigate("app-api://payment,gold100,pay1");
        // Waits until the payment call has launched the buy intent sender before results are
        // delivered.
        Host.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        shadowOf(activity).callOnActivityResult(11000, Activity.RESULT_CANCELED, new Intent());
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XWalkView")) {
            // Keeps only each call's name and numbers by cutting the Intent text that the log line
            // ends with.
            calls.add(item.msg.replaceAll(" Intent.*", ""));
        }
        // Results are logged as request code then result code: RESULT_CANCELED is 0 and RESULT_OK
        // is -1.
        assertEquals(List.of("pauseTimers", "onHide", "resumeTimers", "onShow", "onNewIntent",
                "onActivityResult 11000 0", "onActivityResult 7 -1", "pauseTimers", "onHide", "onDestroy"), calls);
        // After destroy, exactly two service connections must have been unbound.
        assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}

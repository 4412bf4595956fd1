/*
 * Checks offer placements, event commands and launch counting through what the app writes to the
 * log tags Tapjoy, Tracking, FirebaseAnalytics and XWalkView. Offers depend on the social id
 * stored in the user_pref preferences at launch: with it, the user id is set and three placements
 * are requested; without it, nothing is set, requested or scripted.
 */
package info.zenberex.fwe.labuesu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.a.a.b;
import com.a.b2.a_2;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OfferEventTest extends AppTest {

    List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void offersFollowTheSocialIdThenCheckShowAndReward() throws Exception {
        launch();
        // The social id is read from preferences the app filled during launch.
        String id = activity.getSharedPreferences("user_pref", 0).getString("X-Open-Social-Id", null);
        // containsAll ignores order and other log lines.
        assertTrue(logs("Tapjoy").containsAll(List.of("setUserID " + id, "requestContent JP_CurrencyShop",
                "requestContent JP_InsufficientTicket", "requestContent JP_InsufficientHp")));
        // A check on a loaded placement is expected to call back into the page with its show
        // script.
        navigate("app-api://tapjoy,check,CurrencyShop");
        assertEquals(List.of("javascript:tapjoy.CurrencyShopShow();"), activity.webView.getScripts());

        // Music is started first so the final isPlaying check shows that showing an offer leaves
        // it playing.
        navigate("app-api://bgm,play,bgm1.wav");
        // Clears earlier entries so the Tapjoy log below holds only what the show command
        // produced.
        ShadowLog.clear();
        navigate("app-api://tapjoy,show,InsufficientTicket,30");
        // Rebuilds the expected hash from "id:placement:amount:salt"; %032x keeps 32 hex digits
        // even when the digest starts with zero bytes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((id + ":JP_InsufficientTicket:30:YOUR_HASH_SALT").getBytes())));
        // The first recorded script is not checked; the next two are.
        List<String> scripts = activity.webView.getScripts();
        assertEquals(List.of("javascript:javascript:tapjoy.hide();",
                "javascript:tapjoy.getJP_InsufficientTicket('" + id + "','30','" + md5 + "')"), scripts.subList(1, 3));
        assertTrue(activity.bgmPlayer.isPlaying());
        // Showing a placement is expected to request it again right after.
        assertEquals(List.of("showContent JP_InsufficientTicket", "requestContent JP_InsufficientTicket"), logs("Tapjoy"));

        TJPlacement placement = Tapjoy.getPlacement("JP_CurrencyShop", activity);
        boolean[] completed = new boolean[2];
        // Both handlers get completion callbacks; the loop checks, in this order, that each
        // brought MainActivity back with CLEAR_TOP and SINGLE_TOP and ran its callback.
        activity.onPurchaseRequest(placement, () -> completed[0] = true, "gold100");
        activity.onRewardRequest(placement, () -> completed[1] = true, "ticket", 1);
        for (int i = 0; i < 2; i++) {
            Intent front = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());
            assertTrue(completed[i]);
        }
    }

    @Test
    public void noOffersBeforeTheSocialIdIsKnown() throws Exception {
        // With the server stopped before launch, no social id can be obtained.
        host.server.stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The load-error log line marks that startup has finished failing.
        Host.idleUntil(() -> logs("XWalkView").stream().anyMatch(m -> m.startsWith("load error")));
        navigate("app-api://tapjoy,check,CurrencyShop");
        assertTrue(activity.webView.getScripts().isEmpty());
        assertFalse(logs("Tapjoy").stream().anyMatch(m -> m.startsWith("setUserID") || m.startsWith("requestContent")));
    }

    @Test
    public void eventCommandsReachTrackingAndAnalytics() {
        launch();
        ShadowLog.clear();
        // The third command has a name but no key and value, and is expected to log nothing, so
        // only two entries appear in each tag.
        navigate("app-api://eventLog,tutorial,step,3");
        navigate("app-api://tapjoy,check,CurrencyShop,1");
        navigate("app-api://eventLog,tutorial");
        assertEquals(List.of("event tutorial {step=3}", "event check {CurrencyShop=1}"), logs("Tracking"));
        assertEquals(List.of("tutorial {step=3}", "check {CurrencyShop=1}"), logs("FirebaseAnalytics"));
    }

    @Test
    public void eachStartIsCountedAndLogged() {
        launch();
        // Stopping and restarting counts a second start, giving count 2 and one start event per
        // start.
        controller.pause().stop().restart();
        // The start time is logged as the unpadded hour in Tokyo time.
        SimpleDateFormat hour = new SimpleDateFormat("H");
        hour.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String now = hour.format(new Date());
        assertEquals(2, activity.getSharedPreferences("user_pref", 0).getInt("APP_LAUNCH_COUNT", 0));
        assertEquals(List.of("event start {start_count=1, start_time=" + now + "}", "event start {start_count=2, start_time=" + now + "}"),
                logs("Tracking").stream().filter(m -> m.startsWith("event start")).toList());
    }

    @Test
    public void trackingSdkPieces() {
        b config = new b("url=https://track.example/\nignored=1\nversion=6.1\ndata=abc\n".toCharArray());
        assertEquals("https://track.example/", config.c());
        assertEquals("6.1", config.a());
        assertEquals("abc", config.b());
        assertThrows(IllegalArgumentException.class, () -> a_2.a((Context) null).a());
        assertFalse(a_2.a(RuntimeEnvironment.getApplication()).a().a());
    }
}

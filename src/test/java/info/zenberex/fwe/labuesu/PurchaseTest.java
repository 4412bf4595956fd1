/*
 * Drives in-app purchases through the test store and game server: the payment command starting the
 * buy flow with a payload, cancelled or unverifiable results leaving nothing sent or saved, and a
 * pending purchase saved in preferences being sent to /game/shop/callback at launch. Request code
 * 11000 links the buy flow to the simulated activity results.
 */
package info.zenberex.fwe.labuesu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.RecordedRequest;

public class PurchaseTest extends AppTest {

    /**
     * The purchase JSON carries exactly the keys Purchase reads: orderId, productId and
     * purchaseToken.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gold100\",\"purchaseToken\":\"tok1\"}";
    /**
     * The unverified-purchase test expects the app's verification to reject this signature.
     */
    static final String SIGNATURE = "c2lnbmVkIGJ5IG5vYm9keQ==";

    /**
     * Read through the application, not the activity, so tests can write it before launch.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", 0);
    }

    /** Runs the payment command and waits for the purchase flow; returns the buy intent it started. */
    Intent pay() {
        ShadowActivity shadow = shadowOf(activity);
        // Remembered so the wait below can tell a new request from one left by an earlier pay.
        ShadowActivity.IntentSenderRequest before = shadow.getLastIntentSenderRequest();
        navigate("app-api://payment,gold100,pay1");
        Host.idleUntil(() -> shadow.getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // 11000 is the code the simulated results in the tests use.
        assertEquals(11000, request.requestCode);
        // Sending the pending intent starts the store's buy activity, which is read back with its
        // extras.
        request.send();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void paymentStepsBackAndStartsPurchaseFlowWithPayload() {
        launch();
        // Starting from the buy-finish page lets the test see the payment command step back to the
        // top page.
        activity.webView.load(ServerConfig.getBaseUrl() + "game/shop/buyfinish", null);
        Host.idleUntil(() -> activity.webView.getUrl().endsWith("buyfinish"));
        Intent buy = pay();
        assertTrue(activity.webView.getUrl().endsWith("game/top/index"));
        String socialId = prefs().getString("X-Open-Social-Id", null);
        assertEquals("gold100", buy.getStringExtra("sku"));
        // Payload is payment id plus the social id's last five characters, e.g. "pay1" and an id
        // ending in 12345 give "pay112345".
        assertEquals("pay1" + socialId.substring(socialId.length() - 5), buy.getStringExtra("developerPayload"));
    }

    @Test
    public void cancelledOrUnverifiedPurchaseIsNeitherOwnedNorBought() {
        // The store already owns this purchase, yet nothing is expected to be sent for it.
        host.store.addPurchase(PURCHASE, SIGNATURE);
        launch();
        pay();
        // A cancelled result, which must not count as a purchase.
        shadowOf(activity).callOnActivityResult(11000, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        pay();
        // An OK result whose signature the test expects to fail verification.
        shadowOf(activity).callOnActivityResult(11000, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE));
        // Runs the main looper for half a second so any asynchronous callback would already have
        // reached the server.
        long end = System.currentTimeMillis() + 500;
        Host.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(requests("/game/shop/callback").isEmpty());
        assertNull(prefs().getString("PAYMENT_BACKUP", null));
    }

    void savePendingPurchase() {
        // The saved record holds what the callback needs: receipt, signature, payment id, plus
        // order, token and product.
        prefs().edit().putString("PAYMENT_BACKUP", "{\"orderId\":\"GPA.1\",\"signature\":\"" + SIGNATURE
                + "\",\"token\":\"tok1\",\"receipt\":\"cmVj\",\"paymentId\":\"pay1\",\"productId\":\"gold100\"}").commit();
        host.store.addPurchase(PURCHASE, SIGNATURE);
        // Product details feed the purchase event: 120000000 micros / 1000000 gives revenue 120.0,
        // with title "100 gold" and currency JPY.
        host.store.addProduct("{\"productId\":\"gold100\",\"title\":\"100 gold\",\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}");
    }

    /**
     * Asks the store directly with API 3 and type inapp; an empty list means the purchase was
     * consumed.
     */
    boolean storeOwnsPurchase() throws Exception {
        return !host.store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    @Test
    public void pendingPurchaseIsSentAtLaunchConsumedAndReported() throws Exception {
        savePendingPurchase();
        launch();
        assertTrue(activity.webView.getUrl().endsWith("game/shop/buyfinish"));
        RecordedRequest callback = requests("/game/shop/callback").get(0);
        // The callback body is form-encoded in the order receipt, signature, paymentId, status,
        // with status 2.
        assertEquals("receipt=cmVj&signature=" + SIGNATURE + "&paymentId=pay1&status=2", callback.getBody().readUtf8());
        assertNull(prefs().getString("PAYMENT_BACKUP", null));
        // After the server accepted it, the record is cleared and the store no longer lists the
        // purchase.
        assertFalse(storeOwnsPurchase());
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.startsWith("trackPurchase {\"productId\":\"gold100\"")));
        assertTrue(ShadowLog.getLogsForTag("Tracking").stream().anyMatch(l -> l.msg.equals(
                "event af_purchase {af_content_id=gold100, af_content_type=100 gold, af_currency=JPY, af_revenue=120.0}")));
    }

    @Test
    public void refusedCallbackShowsTopPageAndKeepsPendingPurchase() throws Exception {
        savePendingPurchase();
        // The server answers 500 to the callback, so the record and the owned purchase must both
        // survive for a later try.
        host.server.status.put("/game/shop/callback", 500);
        launch();
        assertTrue(activity.webView.getUrl().endsWith("game/top/index"));
        assertNotNull(prefs().getString("PAYMENT_BACKUP", null));
        assertTrue(storeOwnsPurchase());
    }
}

// Stand-in for the store's in-app billing service, a billing service that is not rebuilt here. It
// holds no purchases and no products unless a test's own call adds them, and the buy intents that it
// hands out are answered by nobody but a test: it answers unpaid.
package store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StoreService extends IInAppBillingService.Stub {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final List<String[]> purchases = new ArrayList<String[]>();
    private final List<String> products = new ArrayList<String>();

    public StoreService(Context context) {
        this.context = context;
    }

    /** A purchase owned: the store's purchase JSON and its signature. */
    public synchronized void addPurchase(String purchaseJson, String signature) {
        purchases.add(new String[]{purchaseJson, signature});
    }

    /** A product on sale: its details JSON (productId, title, price_amount_micros, price_currency_code). */
    public synchronized void addProduct(String detailsJson) {
        products.add(detailsJson);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String product : products) {
            if (skus != null && skus.contains(field(product, "productId"))) {
                details.add(product);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // No activity answers this intent, unlike the Play Store's buy intent, which opens its
        // purchase screen.
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : purchases) {
            skus.add(field(purchase[0], "productId"));
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : purchases) {
            if (purchaseToken.equals(field(purchase[0], "purchaseToken"))) {
                purchases.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return null;
        }
    }
}

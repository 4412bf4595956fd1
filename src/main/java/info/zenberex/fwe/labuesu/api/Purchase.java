/*
 * Parses a store purchase JSON into order id, product id and token, and keeps the raw JSON as the
 * receipt next to the store's signature.
 */
package info.zenberex.fwe.labuesu.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the store's signature of it.
 */
public class Purchase {

    String orderId;
    String sku;
    String token;
    String receipt;
    String signature;

    /**
     * Keys absent from the JSON become empty strings through optString; text that is not a JSON
     * object makes the constructor throw JSONException.
     */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
        this.receipt = json;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}

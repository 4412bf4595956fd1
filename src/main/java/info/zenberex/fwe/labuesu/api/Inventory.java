package info.zenberex.fwe.labuesu.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by product id.
 */
public class Inventory {

    /**
     * Keyed by product id; getPurchase returns null for a product not owned.
     */
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

/*
 * Collects the owned purchases and item details from one inventory query, each keyed by product
 * id. The add methods are package-private, so only code in this package, such as IabHelper's
 * query, fills it.
 */
package jp.co.valvilio.appmarket.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在庫情報: the owned purchases and the item details that a query brought, by item id.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    void addSkuDetails(SkuDetails details) {
        // A second entry with the same id replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public Map<String, SkuDetails> getSkuMap() {
        // Returns the map itself, not a copy.
        return mSkuMap;
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers may change it without touching the map. Its order follows
        // the HashMap and is not fixed.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject skuMap = new JSONObject();
        for (SkuDetails details : mSkuMap.values()) {
            skuMap.put(details.getSku(), details.toJSON());
        }
        JSONObject purchaseMap = new JSONObject();
        for (Purchase purchase : mPurchaseMap.values()) {
            purchaseMap.put(purchase.getSku(), purchase.toJSON());
        }
        return new JSONObject().put("skuMap", skuMap).put("purchaseMap", purchaseMap);
    }
}

/*
 * Items and purchases live only in this object, so they end with the test, unlike a real market,
 * which keeps what an account bought.
 */
package jp.co.valvilio.appmarket.billing;

import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.common.android.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app market app (not the market): its service on the items that its caller
 * registers, keeping what was bought, and the answer of its buy screen. Every licence check is
 * answered not licensed. The buy screen answers unpaid (cancelled) unless a test's own call hands
 * it a private key to sign purchases with.
 */
public class MarketStandIn extends IRakutenLicensingService.Stub {
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Registered items by id. */
    private final Map<String, JSONObject> mItems = new LinkedHashMap<String, JSONObject>();
    /** Bought items by purchase token: item type, purchase JSON, signature. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private PrivateKey mSigningKey = null;
    private int mOrders = 0;

    public synchronized void register(String id, String type, String price, String title)
        throws JSONException {
        mItems.put(id, new JSONObject().put("productId", id).put("type", type)
                   .put("price", price).put("title", title));
    }

    /** Makes the buy screen pay, signing with this key: a test's own call only. */
    public synchronized void payWith(PrivateKey signingKey) {
        mSigningKey = signingKey;
    }

    @Override
    public List<String> checkLicense(long nonce, String packageName) {
        return Arrays.asList("1|" + nonce + "|" + packageName, "");
    }

    @Override
    public synchronized List<String> getSkuDetails(String packageName, List<String> skus) {
        List<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mItems.containsKey(sku)) {
                details.add(mItems.get(sku).toString());
            }
        }
        return details;
    }

    @Override
    public synchronized List<String> getPurchases(String packageName, String type) {
        List<String> owned = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            if (purchase[0].equals(type)) {
                owned.add(purchase[1]);
                owned.add(purchase[2]);
            }
        }
        return owned;
    }

    @Override
    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The buy screen: its answer to the request that IabHelper started, the result data of a
     * paid purchase, or null (cancelled) when it is unpaid or the item is not sold.
     */
    public synchronized Intent buy(Intent request) throws JSONException, GeneralSecurityException {
        String sku = request.getStringExtra(IabHelper.EXTRA_ITEM_ID);
        if (mSigningKey == null || !mItems.containsKey(sku)) {
            return null;
        }
        mOrders++;
        String data = new JSONObject().put("orderId", "order." + mOrders).put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("developerPayload", request.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD))
            .put("purchaseToken", "token." + mOrders).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put("token." + mOrders, new String[] {mItems.get(sku).getString("type"), data, signature});
        return new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
            .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
    }
}

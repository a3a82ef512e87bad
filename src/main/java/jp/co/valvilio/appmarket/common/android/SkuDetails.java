/*
 * Keeps one item's JSON text and its productId. Unlike Purchase, getString makes the constructor
 * throw JSONException when productId is missing, and toJSON re-parses the stored text on each
 * call.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム詳細: the market's JSON of one item (productId, type, price, title).
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject(mJson);
    }
}

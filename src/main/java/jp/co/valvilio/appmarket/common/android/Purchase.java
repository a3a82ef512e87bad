/*
 * Wraps one purchase as the market sent it. The raw JSON is kept for toJSON and toString, and a
 * parsed copy answers the getters.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報: the market's purchase JSON (productId, developerPayload, purchaseToken, purchaseTime),
 * its item type and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mFields;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Parsing here makes malformed purchase data fail at construction with JSONException.
        mFields = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        // optString returns an empty string rather than throwing when the field is missing. The
        // same holds for the two getters below.
        return mFields.optString("productId");
    }

    public String getDeveloperPayload() {
        return mFields.optString("developerPayload");
    }

    public String getToken() {
        return mFields.optString("purchaseToken");
    }

    public JSONObject toJSON() throws JSONException {
        // Re-parses the raw text and adds itemType and signature, which overwrite any fields of
        // the same name.
        return new JSONObject(mOriginalJson).put("itemType", mItemType).put("signature", mSignature);
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}

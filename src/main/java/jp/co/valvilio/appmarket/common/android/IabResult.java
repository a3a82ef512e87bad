/*
 * Holds the response code and message of one billing step. isFailure treats every code except
 * BILLING_RESPONSE_RESULT_OK (0) as failure, including the helper's own negative codes, and toJSON
 * gives an object with "response" and "message".
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金処理の結果: the market's response code (0 is success) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isFailure() {
        return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("response", mResponse).put("message", mMessage);
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}

/*
 * Robolectric tests of AppMarketActivity's billing calls, run with UnityHost(true) and once with
 * UnityHost(false), where initBilling is expected to fail. Each answer is read as a header such as
 * "initBilling:1" or "error:1" plus a JSON body. assertRefused and inventory hold the shared
 * checks, and purchase runs the buy flow for gold with payload p1.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.security.KeyPairGenerator;

import jp.co.valvilio.appmarket.common.android.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void initBillingAnswersTheMarketsSetupOrFailure() throws Exception {
        UnityHost none = new UnityHost(false).setUp();
        // With UnityHost(false), the answer is expected to be a refusal carrying "result failure"
        // instead of a setup result.
        none.activity.initBilling();
        assertRefused(none, "initBilling", "result failure");

        UnityHost host = new UnityHost(true).setUp();
        host.activity.initBilling();
        String[] answer = host.answer();
        assertEquals("initBilling:1", answer[0]);
        // Body index 0 is expected to hold the setup result, and response 0 is
        // BILLING_RESPONSE_RESULT_OK.
        assertEquals(0, UnityHost.body(answer).getJSONObject(0).getInt("response"));
    }

    @Test
    public void querySkuDetailsAnswersTheRegisteredItemsOnly() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        // "unknown" is expected to be left out, so three ids give two entries.
        host.activity.querySkuDetails(new String[] {"gold", "gem", "unknown"});
        String[] answer = host.answer();
        assertEquals("querySkuDetails:1", answer[0]);
        JSONObject details = UnityHost.body(answer).getJSONObject(1);
        assertEquals(2, details.length());
        // Prices are compared as strings, as they appear in the item JSON.
        assertEquals("300", details.getJSONObject("gem").getString("price"));
        assertEquals("Gold", details.getJSONObject("gold").getString("title"));
    }

    @Test
    public void aPaidPurchaseIsAnsweredAndThenOwned() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        // A fresh host is expected to own nothing.
        assertEquals(0, inventory(host).getJSONObject("purchaseMap").length());

        // With payWith given the private half of host.keys, the purchase below is expected to
        // succeed.
        host.market.payWith(host.keys.getPrivate());
        purchase(host);
        String[] answer = host.answer();
        assertEquals("launchPurchaseFlow:1", answer[0]);
        JSONObject purchase = UnityHost.body(answer).getJSONObject(1);
        assertEquals("gold", purchase.getString("productId"));
        assertEquals("p1", purchase.getString("developerPayload"));

        JSONObject inventory = inventory(host);
        // The purchase is expected in later inventories with its payload. gold's details come
        // along even though only ownership was asked for.
        assertEquals("p1", inventory.getJSONObject("purchaseMap").getJSONObject("gold").getString("developerPayload"));
        assertEquals("100", inventory.getJSONObject("skuMap").getJSONObject("gold").getString("price"));
    }

    @Test
    public void unpaidWrongPayloadAndBadSignaturePurchasesFail() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        // Before any payWith, the buy is expected to be refused.
        purchase(host);
        assertRefused(host, "launchPurchaseFlow", "result failure");

        // Signed with a key pair unrelated to host.keys, so verification with the public half of
        // host.keys is expected to fail and nothing is owned.
        host.market.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        purchase(host);
        assertRefused(host, "launchPurchaseFlow", "result failure");
        assertEquals(0, inventory(host).getJSONObject("purchaseMap").length());

        host.market.payWith(host.keys.getPrivate());
        host.activity.launchPurchaseFlow("gold", "p1");
        // Changes the payload on the started buy intent before the buy screen answers, so the
        // screen sees p0 while the request said p1.
        shadowOf(host.activity).peekNextStartedActivityForResult().intent
            .putExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD, "p0");
        host.buyScreen();
        assertRefused(host, "launchPurchaseFlow", "invalid payload");
    }

    @Test
    public void aSubscriptionIsBoughtAsSubs() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        host.market.payWith(host.keys.getPrivate());
        host.activity.launchSubscriptionPurchaseFlow("vip", "p2");
        host.buyScreen();
        String[] answer = host.answer();
        assertEquals("launchSubscriptionPurchaseFlow:1", answer[0]);
        JSONObject purchase = UnityHost.body(answer).getJSONObject(1);
        assertEquals("vip", purchase.getString("productId"));
        // subs is ITEM_TYPE_SUBS, which Purchase.toJSON adds from the item type remembered at
        // launch.
        assertEquals("subs", purchase.getString("itemType"));
        assertEquals("p2", purchase.getString("developerPayload"));
    }

    @Test
    public void consumeUsesUpAnOwnedItemOnly() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        host.market.payWith(host.keys.getPrivate());
        purchase(host);
        // Reads and drops the purchase answer, so the next answer read is the one for consume.
        host.answer();
        host.activity.consume("gold");
        String[] answer = host.answer();
        assertEquals("consume:1", answer[0]);
        assertEquals("gold", UnityHost.body(answer).getJSONObject(1).getString("productId"));
        // Once consumed, gold must no longer be owned.
        assertFalse(inventory(host).getJSONObject("purchaseMap").has("gold"));

        host.activity.consume("gold");
        // A second consume of the same item is expected to fail.
        assertRefused(host, "consume", "result failure");
    }

    @Test
    public void billingCallsBeforeInitBillingAnswerErrors() throws Exception {
        // setUp only, without initBilling, so every billing call below is expected to be refused.
        UnityHost host = new UnityHost(true).setUp();
        host.activity.querySkuDetails(new String[] {"gold"});
        assertRefused(host, "querySkuDetails", "initBilling has not called successfully.");
        host.activity.launchPurchaseFlow("gold", "p1");
        assertRefused(host, "launchPurchaseFlow", "initBilling has not called successfully.");
        host.activity.launchSubscriptionPurchaseFlow("vip", "p2");
        assertRefused(host, "launchSubscriptionPurchaseFlow", "initBilling has not called successfully.");
        host.activity.consume("gold");
        assertRefused(host, "consume", "initBilling has not called successfully.");
        host.activity.queryInventory();
        // queryInventory is expected to give a different message, "helper is null", from the other
        // calls.
        assertRefused(host, "queryInventory", "helper is null");
    }

    static void assertRefused(UnityHost host, String label, String message) throws Exception {
        String[] answer = host.answer();
        assertEquals("error:1", answer[0]);
        // Compares the body text with a JSONArray of label and message, for example
        // ["consume","result failure"].
        assertEquals(new JSONArray().put(label).put(message).toString(), UnityHost.body(answer).toString());
    }

    private static JSONObject inventory(UnityHost host) throws Exception {
        host.activity.queryInventory();
        String[] answer = host.answer();
        assertEquals("queryInventory:1", answer[0]);
        // Body index 1 is expected to hold the inventory JSON, with skuMap and purchaseMap as
        // Inventory.toJSON builds them.
        return UnityHost.body(answer).getJSONObject(1);
    }

    /** Buys gold for the payload p1 through the market's buy screen. */
    private static void purchase(UnityHost host) throws Exception {
        host.activity.launchPurchaseFlow("gold", "p1");
        host.buyScreen();
    }
}

package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.co.valvilio.appmarket.billing.MarketStandIn;
import jp.co.valvilio.appmarket.common.android.IabHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's host under Robolectric: AppMarketActivity created as Android does, the market
 * stand-in (when given) on the bind that onCreate makes, and Unity's side of the messages.
 */
class UnityHost {
    static final String PREFIX = "Market.OnMessage: ";

    final KeyPair keys;
    final MarketStandIn market = new MarketStandIn();
    final ActivityController<AppMarketActivity> controller;
    final AppMarketActivity activity;
    /**
     * Index of the next unread entry in UnityPlayer.MESSAGES; it holds only because the
     * constructor clears that static list.
     */
    private int mRead = 0;

    UnityHost(boolean withMarket) throws Exception {
        UnityPlayer.MESSAGES.clear();
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        market.register("gold", "inapp", "100", "Gold");
        market.register("gem", "inapp", "300", "Gem");
        market.register("vip", "subs", "500", "VIP");
        if (withMarket) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.SERVICE_ACTION).setPackage(IabHelper.MARKET_PACKAGE),
                new ComponentName(IabHelper.MARKET_PACKAGE, MarketStandIn.class.getName()), market);
        }
        controller = Robolectric.buildActivity(AppMarketActivity.class);
        // buildActivity only constructs the activity; onCreate, and with it the bind, waits for
        // start.
        activity = controller.get();
    }

    UnityHost start() {
        controller.setup();
        // Idling runs the work posted to the main thread during setup before any call is made.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Starts the activity and sets it up with this host's public key, as a game does first. */
    UnityHost setUp() throws Exception {
        start();
        activity.setUp(publicKey(), "Market", "OnMessage");
        assertEquals("setUp:1", answer()[0]);
        return this;
    }

    /** Then sets billing up, as a game does before its purchases. */
    UnityHost initBilling() throws Exception {
        setUp();
        activity.initBilling();
        answer();
        return this;
    }

    /** An answer's body, as JSON. */
    static JSONArray body(String[] answer) throws JSONException {
        return new JSONArray(answer[1]);
    }

    String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Waits for the next answer; returns its header and its packets joined. */
    String[] answer() throws InterruptedException {
        String header = next();
        StringBuilder body = new StringBuilder();
        // A header is "name:count", the count being how many packets follow; "initLicense:1" reads
        // one more message, here "[]".
        for (int n = Integer.parseInt(header.substring(header.indexOf(':') + 1)); n > 0; n--) {
            body.append(next());
        }
        return new String[] {header, body.toString()};
    }

    /** Waits for the next message that Unity receives, addressed to Market.OnMessage. */
    String next() throws InterruptedException {
        // Polls every 10 ms and fails after 1000 tries; waited counts only the sleeps, so idle
        // time adds to the real wait.
        for (int waited = 0; UnityPlayer.MESSAGES.size() <= mRead; waited += 10) {
            assertTrue("no answer from Unity's side", waited < 10000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String message = UnityPlayer.MESSAGES.get(mRead++);
        // Any message to another object or method fails the test, showing the message.
        assertTrue(message, message.startsWith(PREFIX));
        return message.substring(PREFIX.length());
    }

    /** The market's buy screen: answers the purchase that the activity started. */
    void buyScreen() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next purchase intent that the activity started for a result, so call this once
        // per launch, after it.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent answer = market.buy(request);
        shadow.receiveResult(request, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }
}

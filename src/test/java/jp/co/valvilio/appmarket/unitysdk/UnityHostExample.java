/*
 * Uses start rather than setUp so that the example makes the setUp call itself, then reads one
 * answer after each call.
 */
package jp.co.valvilio.appmarket.unitysdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does what a Unity game does, each call after the answer to the previous one, and
 * prints every message Unity receives and the debug log. The market stand-in is never paid, so
 * the purchases answer unpaid. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UnityHost host = new UnityHost(true).start();
        AppMarketActivity unity = AppMarketActivity.getInstance();
        // Set before setUp, so every later call runs in debug mode.
        unity.setRunningAsDebug();
        unity.setUp(host.publicKey(), "Market", "OnMessage");
        host.answer();
        unity.initBilling();
        host.answer();
        unity.initLicense("ServerManagedPolicy");
        host.answer();
        unity.checkLicense();
        host.answer();
        unity.querySkuDetails(new String[] {"gold", "gem", "vip"});
        host.answer();
        unity.queryInventory();
        host.answer();
        unity.launchPurchaseFlow("gold", "payload-1");
        // A purchase's answer comes only after the buy screen returns its result, so buyScreen
        // must precede answer.
        host.buyScreen();
        host.answer();
        unity.launchSubscriptionPurchaseFlow("vip", "payload-2");
        host.buyScreen();
        host.answer();
        unity.consume("gold");
        host.answer();
        host.controller.destroy();
    }
}

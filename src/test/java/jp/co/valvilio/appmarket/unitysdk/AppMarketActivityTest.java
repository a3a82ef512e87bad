/*
 * Robolectric tests of AppMarketActivity's lifecycle, message delivery and debug logging, driven
 * through UnityHost. They compare the answers the host returns with expected headers and bodies,
 * and they search the log lines tagged with the activity's class name.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.co.valvilio.appmarket.billing.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityTest {
    /**
     * logged() searches only lines with this exact tag.
     */
    private static final String TAG = AppMarketActivity.class.getName();

    @Test
    public void startBindsTheMarketAndStopReleasesIt() throws Exception {
        UnityHost host = new UnityHost(true);
        host.activity.setRunningAsDebug();
        host.initBilling();
        assertSame(host.activity, AppMarketActivity.getInstance());
        // Only the market's action in the market's package reaches the stand-in.
        assertTrue(logged("onServiceConnected ComponentInfo{jp.co.valvilio.appmarket/"
                          + MarketStandIn.class.getName() + "}"));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Two bound connections are expected after initBilling, and destroy must release the same
        // number.
        assertEquals(2, application.getBoundServiceConnections().size());

        host.controller.destroy();
        assertNull(AppMarketActivity.getInstance());
        assertTrue(logged("Destroying helper."));
        assertEquals(2, application.getUnboundServiceConnections().size());
    }

    @Test
    public void setUpAnswersWhereTheGameSaysAndNothingWithoutAGameObject() throws Exception {
        UnityHost host = new UnityHost(true).start();
        host.activity.setUp("key", null, "OnMessage");
        host.activity.initBilling();
        host.activity.initLicense("StrictPolicy");
        // The sleep and the main-looper idle let anything posted earlier run first, so the empty
        // check below is not merely too early.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // With a null game object name, no message is expected to reach UnityPlayer.MESSAGES, even
        // for calls made after setUp.
        assertTrue(UnityPlayer.MESSAGES.isEmpty());

        host.activity.setUp("key", "Market", "OnMessage");
        // Once a game object is named, setUp itself is expected to answer, with an empty body.
        assertArrayEquals(new String[] {"setUp:1", "[]"}, host.answer());
    }

    @Test
    public void longBodiesArriveInPacketsOf1024CharactersAndAnswersNeverInterleave() throws Exception {
        UnityHost host = new UnityHost(true).setUp();
        // 3000 'x' characters: a new char[3000] holds only '\0', and replace turns each one into
        // 'x'.
        String policyName = new String(new char[3000]).replace('\0', 'x');
        host.activity.initLicense(policyName);
        host.activity.initLicense(policyName); // answered while the first answer's packets are sent
        for (int answers = 0; answers < 2; answers++) {
            // Each answer must arrive as a header followed by exactly three packets. A packet from
            // the second answer in between would break the count.
            assertEquals("error:3", host.next());
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                String packet = host.next();
                // The first two packets must be exactly 1024 characters and the last at most 1024,
                // so the body is expected to be 2049 to 3072 characters long.
                assertTrue(packet.length() == 1024 || i == 2 && packet.length() <= 1024);
                body.append(packet);
            }
            // Puts the header and the joined packets into the pair form that UnityHost.body takes
            // elsewhere.
            String[] answer = {"error:3", body.toString()};
            assertEquals("unexpected error invalid policyName " + policyName,
                         UnityHost.body(answer).getString(1));
        }
    }

    @Test
    public void aRequestWhileAnotherIsUnansweredIsBlocked() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        host.activity.launchPurchaseFlow("gold", "p1"); // unanswered until the buy screen answers
        host.activity.consume("gold");
        // The body is compared as exact text, newlines included.
        assertArrayEquals(new String[] {"error:1", "[\n\"consume\",\n\"blocked. duplicated request.\"\n]"},
                          host.answer());
    }

    @Test
    public void debugLogsOnlyAfterSetRunningAsDebug() throws Exception {
        UnityHost host = new UnityHost(true).initBilling();
        host.activity.consume("gold");
        host.answer();
        // Before setRunningAsDebug, no line may start with the activity's tag. The prefix match
        // also catches inner classes, whose names add a $ suffix.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.tag.startsWith(TAG));
        }
        // After debug is switched on, both the call and the first message it sends are expected in
        // the log.
        host.activity.setRunningAsDebug();
        host.activity.initLicense("StrictPolicy");
        host.answer();
        assertTrue(logged("initLicense StrictPolicy"));
        assertTrue(logged("firstMessage initLicense:1"));
    }

    private static boolean logged(String message) {
        // Only an exact match counts; a line with extra text does not.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}

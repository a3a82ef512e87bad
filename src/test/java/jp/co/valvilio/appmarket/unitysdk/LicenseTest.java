package jp.co.valvilio.appmarket.unitysdk;

import static jp.co.valvilio.appmarket.unitysdk.BillingTest.assertRefused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final String[] NOT_ALLOWED = {"checkLicense:1", "[\ntrue,\nfalse\n]"};

    @Test
    public void initLicenseTakesBothPolicies() throws Exception {
        UnityHost host = new UnityHost(true).setUp();
        host.activity.initLicense("StrictPolicy");
        // Each policy answers with an empty body, and a second initLicense on the same activity is
        // accepted too.
        assertArrayEquals(new String[] {"initLicense:1", "[]"}, host.answer());
        host.activity.initLicense("ServerManagedPolicy");
        assertArrayEquals(new String[] {"initLicense:1", "[]"}, host.answer());
    }

    @Test
    public void initLicenseRefusesAnUnknownPolicyAndAnUnreadableKey() throws Exception {
        UnityHost host = new UnityHost(true).setUp();
        host.activity.initLicense("NoSuchPolicy");
        assertRefused(host, "initLicense", "unexpected error invalid policyName NoSuchPolicy");

        // A second setUp with a string that is not a key is still answered, so the failure only
        // shows at initLicense, as an error whose text after the fixed prefix comes from the
        // exception.
        host.activity.setUp("not a key!", "Market", "OnMessage");
        host.answer();
        host.activity.initLicense("StrictPolicy");
        String[] answer = host.answer();
        assertEquals("error:1", answer[0]);
        assertTrue(UnityHost.body(answer).getString(1).startsWith("unexpected error "));
    }

    @Test
    public void checkLicenseIsRefusedByTheMarketAndCachedObfuscated() throws Exception {
        UnityHost host = new UnityHost(true).setUp();
        host.activity.checkLicense();
        assertRefused(host, "checkLicense", "initLicense has not called successfully.");

        host.activity.initLicense("StrictPolicy");
        host.answer();
        host.activity.checkLicense();
        assertArrayEquals(NOT_ALLOWED, host.answer());

        host.activity.initLicense("ServerManagedPolicy");
        host.answer();
        host.activity.checkLicense();
        assertArrayEquals(NOT_ALLOWED, host.answer());
        String cached = host.activity.getSharedPreferences(
            "jp.co.valvilio.appmarket.license.ServerManagedPolicy", Context.MODE_PRIVATE)
            .getString("lastResponse", "");
        String androidId = Settings.Secure.getString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(new byte[20], host.activity.getPackageName(), androidId);
        assertEquals(Integer.toString(Policy.NOT_LICENSED), obfuscator.unobfuscate(cached, "lastResponse"));
        assertFalse(cached.contains(Integer.toString(Policy.NOT_LICENSED)));
    }

    @Test
    public void checkLicenseWithoutTheMarketIsNotChecked() throws Exception {
        UnityHost host = new UnityHost(false).setUp();
        host.activity.initLicense("StrictPolicy");
        host.answer();
        host.activity.checkLicense();
        assertArrayEquals(new String[] {"checkLicense:1", "[\nfalse,\nfalse\n]"}, host.answer());
    }
}

package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last answer in SharedPreferences, obfuscated, and allows only while it is licensed.
 */
public class ServerManagedPolicy implements Policy {
    private static final String PREFS_FILE = "jp.co.valvilio.appmarket.license.ServerManagedPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences mPreferences;
    private final AESObfuscator mObfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response) {
        // commit writes synchronously, so the stored answer is in place before LicenseChecker
        // calls allowAccess right after.
        mPreferences.edit()
            .putString(PREF_LAST_RESPONSE,
                       mObfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE))
            .commit();
    }

    @Override
    public boolean allowAccess() {
        try {
            String cached = mPreferences.getString(PREF_LAST_RESPONSE, null);
            // cached is null when nothing was stored, which makes the decrypt fail. That case, a
            // different device key, and a value moved from another key all land in the catch and
            // deny.
            return Integer.parseInt(mObfuscator.unobfuscate(cached, PREF_LAST_RESPONSE)) == LICENSED;
        } catch (Exception e) {
            // 未保存か改ざんされたキャッシュ
            return false;
        }
    }
}

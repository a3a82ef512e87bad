/*
 * Runs one licence check per checkAccess call. A new random nonce is drawn, the market service is
 * bound, and onServiceConnected asks for the answer, unbinds and judges it. The answer list holds
 * the signed text at index 0 and its Base64 signature at index 1. The verdict goes to the Policy
 * first, and the callback then hears what the policy allows, so the policy's own state decides.
 * IabHelper also uses the static generatePublicKey and verify to check purchases.
 */
package jp.co.valvilio.appmarket.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

/**
 * ライセンス検証機能
 * <p>
 * Asks the market app's licence service with a nonce and the package name. An answer is licensed
 * only when its signed data "responseCode|nonce|packageName" verifies with the public key, carries
 * response code 0 and that nonce and package; the policy then decides.
 * </p>
 */
public class LicenseChecker implements ServiceConnection {
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * One shared SecureRandom gives nonces that cannot be predicted, so an earlier answer carrying
     * another nonce fails the match.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final Policy mPolicy;
    private final PublicKey mPublicKey;
    private LicenseCheckerCallback mCallback;
    /**
     * Each checkAccess overwrites this value. If checkAccess is called again before the first
     * answer arrives, the first answer is compared against the new nonce.
     */
    private long mNonce;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
        throws Base64DecoderException, GeneralSecurityException {
        mContext = context.getApplicationContext();
        mPolicy = policy;
        mPublicKey = generatePublicKey(encodedPublicKey);
    }

    /**
     * Base64 の X.509 公開鍵を読みます。
     * @throws Base64DecoderException Base64 で読めない場合
     */
    public static PublicKey generatePublicKey(String encodedPublicKey)
        throws Base64DecoderException, GeneralSecurityException {
        byte[] decodedKey;
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad input. It is turned
            // into the checked Base64DecoderException, so callers see one type for unreadable
            // keys.
            decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
        // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo form. Other bytes make
        // generatePublic throw InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /**
     * @return signature (Base64) が signedData の署名として publicKey で検証できる場合 true
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            // SHA1withRSA is computed over the UTF-8 bytes of signedData.
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Every failure counts as not verified instead of propagating: null arguments, bad
            // Base64, or a key of the wrong type.
            return false;
        }
    }

    /**
     * ライセンスを検証します。結果は callback に届きます。
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        mCallback = callback;
        // nextLong can be negative, and the sign appears in the expected text. For example, nonce
        // -42 and package p expect "0|-42|p".
        mNonce = RANDOM.nextLong();
        IabHelper.bindMarketService(mContext, this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder from bindMarketService's fallback gives a null service. Its call then
        // throws and is caught, leaving answer null.
        IRakutenLicensingService service = IRakutenLicensingService.Stub.asInterface(binder);
        List<String> answer = null;
        try {
            answer = service.checkLicense(mNonce, mContext.getPackageName());
        } catch (Exception e) {
            // サービスに接続できません。
        }
        // The binding is released before the answer is judged, so each check holds the service
        // only for its one call.
        mContext.unbindService(this);
        // Any remote or connection failure reaches the callback as ERROR_NOT_MARKET_MANAGED (3),
        // and the policy is not told.
        if (answer == null) {
            mCallback.applicationError(LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED);
            return;
        }
        String signedData = answer.get(0);
        String expected = "0|" + mNonce + "|" + mContext.getPackageName();
        // Exact text equality is tested first, so the signature check runs only for the expected
        // text. With nonce 7 and package p, "1|7|p" or "0|8|p" is not licensed even when correctly
        // signed.
        boolean licensed = signedData.equals(expected) && verify(mPublicKey, signedData, answer.get(1));
        mPolicy.processServerResponse(licensed ? Policy.LICENSED : Policy.NOT_LICENSED);
        // The callback's verdict comes from what the policy allows, not directly from this answer.
        if (mPolicy.allowAccess()) {
            mCallback.allow(Policy.LICENSED);
        } else {
            mCallback.dontAllow(Policy.NOT_LICENSED);
        }
    }

    /**
     * Nothing to release here, since the binding ends as soon as the one call is done.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

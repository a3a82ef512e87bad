/*
 * Connects an app to the market app's billing service and buy screen. startSetup binds the
 * service, and onServiceConnected stores its interface and reports success or unavailability to
 * the setup listener. When binding is refused, bindMarketService calls onServiceConnected(null,
 * null) itself, so the listener hears back in either case. queryInventoryAsync and consumeAsync
 * run their service calls on new threads and call their listeners from those threads.
 * launchPurchaseFlow keeps the request code, item type and listener in fields, and
 * handleActivityResult reads them back, so the host activity must pass its activity results here.
 * A purchase is kept only when LicenseChecker.verify accepts its signature with the constructor's
 * key.
 */
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONException;

/**
 * 課金ヘルパー
 * <p>
 * Talks to the app market app: its service (bound as {@link #SERVICE_ACTION} in
 * {@link #MARKET_PACKAGE}) for items, owned purchases and consumption, and its buy screen
 * ({@link #ACTION_PURCHASE}), whose answer comes back through {@link #handleActivityResult}.
 * A purchase counts only when its signature verifies with the public key.
 * </p>
 */
public class IabHelper implements ServiceConnection {
    /**
     * setPackage makes the bind explicit, so only a service in MARKET_PACKAGE that answers this
     * action can be bound.
     */
    public static final String SERVICE_ACTION = "jp.co.valvilio.appmarket.billing.CHECK_LICENSE";
    public static final String MARKET_PACKAGE = "jp.co.valvilio.appmarket";
    public static final String ACTION_PURCHASE = "jp.co.valvilio.appmarket.billing.PURCHASE";

    // 購入画面へのリクエストと、その応答のキー
    public static final String EXTRA_ITEM_ID = "ITEM_ID";
    public static final String EXTRA_ITEM_TYPE = "ITEM_TYPE";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Zero is the only success code, and IabResult.isFailure compares against it. The negative
     * codes are produced in this class for failures detected locally.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SERVICE_UNAVAILABLE = -1010;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final PublicKey mPublicKey;
    private boolean mDebugLog = false;
    /**
     * Null until the first connect, and null again after a disconnect or dispose. The async
     * methods call it without a check, so the NullPointerException raised while it is null lands
     * in their catch and comes back as IABHELPER_REMOTE_EXCEPTION.
     */
    private IRakutenLicensingService mService;
    private OnIabSetupFinishedListener mSetupListener;

    // 購入中の情報
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
        throws Base64DecoderException, GeneralSecurityException {
        // The application context is used so that bind and unbind go through the same long-lived
        // context and no Activity is kept.
        mContext = ctx.getApplicationContext();
        // A key that is not Base64 throws Base64DecoderException, and a key that is not a readable
        // X.509 RSA key throws GeneralSecurityException. Either way no helper is made.
        mPublicKey = LicenseChecker.generatePublicKey(base64PublicKey);
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * マーケットのサービスに接続します。結果は listener に届きます。
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Set before binding because a refused bind calls back synchronously, inside
        // bindMarketService.
        mSetupListener = listener;
        bindMarketService(mContext, this);
    }

    /**
     * マーケットのサービスに接続します。接続できない場合は null のサービスで connection に知らせます。
     */
    public static void bindMarketService(Context context, ServiceConnection connection) {
        Intent serviceIntent = new Intent(SERVICE_ACTION).setPackage(MARKET_PACKAGE);
        // bindService returns false when nothing matches the intent. Calling onServiceConnected
        // with nulls sends that failure down the connection's normal path.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            connection.onServiceConnected(null, null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logDebug("Billing service connected " + name);
        // The AIDL Stub.asInterface returns null for a null binder, which selects the unavailable
        // result below.
        mService = IRakutenLicensingService.Stub.asInterface(service);
        // Android calls this again after a reconnect, so the setup listener may be called more
        // than once.
        mSetupListener.onIabSetupFinished(mService == null
            ? new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unavailable.")
            : new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logDebug("Billing service disconnected " + name);
        // Calls made from here on fail as described for mService until the service connects again.
        mService = null;
    }

    public void dispose() {
        logDebug("Disposing.");
        // mService is cleared so that async work started later fails with
        // IABHELPER_REMOTE_EXCEPTION instead of using a released binder.
        mContext.unbindService(this);
        mService = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails,
                                    QueryInventoryFinishedListener listener) {
        // With an empty extra list, details are fetched only for items that are already owned.
        queryInventoryAsync(querySkuDetails, new ArrayList<String>(), listener);
    }

    /**
     * 所有アイテムと、querySkuDetails なら所有アイテムと moreSkus の詳細を取得します。
     */
    public void queryInventoryAsync(final boolean querySkuDetails,
                                    final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Each call gets its own thread, and the listener runs on that worker thread, not the main
        // thread. Callers that touch the UI must post back to it.
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // Copied so that the owned SKUs added below do not change the caller's list.
                    List<String> skus = new ArrayList<String>(moreSkus);
                    String packageName = mContext.getPackageName();
                    // In-app items come first, then subscriptions, and both go into one inventory
                    // keyed by SKU. A subscription with the same productId replaces an in-app
                    // purchase.
                    for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                        List<String> owned = mService.getPurchases(packageName, itemType);
                        // The owned list alternates purchase JSON and signature: [data0, sig0,
                        // data1, sig1]. The i + 1 < size bound drops an unpaired last entry. For
                        // example, size 5 gives pairs at 0 and 2 and ignores index 4.
                        for (int i = 0; i + 1 < owned.size(); i += 2) {
                            // A pair that fails verification is left out of both the inventory and
                            // the detail query, and only a debug line records it.
                            if (LicenseChecker.verify(mPublicKey, owned.get(i), owned.get(i + 1))) {
                                // Malformed purchase JSON throws JSONException here, which aborts
                                // the whole query through the catch below.
                                Purchase purchase = new Purchase(itemType, owned.get(i), owned.get(i + 1));
                                inventory.addPurchase(purchase);
                                skus.add(purchase.getSku());
                            } else {
                                logDebug("Purchase signature verification FAILED " + owned.get(i));
                            }
                        }
                    }
                    // skus holds moreSkus plus every verified owned SKU, and may contain
                    // duplicates.
                    if (querySkuDetails) {
                        for (String json : mService.getSkuDetails(packageName, skus)) {
                            inventory.addSkuDetails(new SkuDetails(json));
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends here: a remote error, the NullPointerException before
                    // setup, or bad JSON. The listener then gets a null inventory.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                    inventory = null;
                }
                // Reached exactly once per call, whether the query succeeded or failed.
                listener.onQueryInventoryFinished(result, inventory);
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener,
                                               String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * マーケットの購入画面を開きます。応答は handleActivityResult で受けます。
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching buy screen for " + sku + " (" + itemType + ")");
        // Stored before the screen starts so handleActivityResult can match the answer. A second
        // launch before that answer overwrites all three fields.
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        // The explicit package limits handling to the market's buy screen. The developer payload
        // travels as extraData.
        Intent buyIntent = new Intent(ACTION_PURCHASE).setPackage(MARKET_PACKAGE)
            .putExtra(EXTRA_ITEM_ID, sku)
            .putExtra(EXTRA_ITEM_TYPE, itemType)
            .putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
        try {
            act.startActivityForResult(buyIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no activity resolves, the listener is called synchronously with a null
            // purchase, and the stored request fields stay set.
            listener.onIabPurchaseFinished(
                new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Buy screen unavailable."), null);
        }
    }

    /**
     * 購入画面の応答を処理します。
     * @return 購入のリクエストコードなら true
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code return false, so the caller can handle them itself.
        if (requestCode != mRequestCode) {
            return false;
        }
        // The cancelled result covers RESULT_CANCELED, any other result code, and a missing data
        // intent.
        IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase not completed.");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Once the screen reports OK, the result is a failure unless verification passes.
            // verify catches every exception, so a null purchase data or signature yields false.
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            try {
                if (LicenseChecker.verify(mPublicKey, purchaseData, signature)) {
                    // The purchase is built with the item type remembered at launch. A
                    // JSONException here leaves the verification-failed result in place.
                    purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                logDebug("Bad purchase data " + e);
            }
        }
        // Called synchronously on the thread that delivered the activity result.
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * 購入済みアイテムを非同期に消費します。
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // getToken comes from optString, so a purchase without purchaseToken sends an
                    // empty string.
                    int response = mService.consumePurchase(mContext.getPackageName(),
                                                            purchase.getToken());
                    // The market's code is passed through unchanged, so any non-zero code makes
                    // isFailure true.
                    result = new IabResult(response, "Consume of " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming: " + e);
                }
                listener.onConsumeFinished(purchase, result);
            }
        }).start();
    }

    private void logDebug(String message) {
        // LogUtil tags the line with this object's class name.
        if (mDebugLog) {
            LogUtil.d(this, message);
        }
    }
}

/*
 * Connects a Unity game to an app-market billing and licensing stack from inside the Unity player
 * activity. Unity first calls setUp to record the public key and the game object and method that
 * receive replies. It then calls initBilling or initLicense, and after that the query, purchase,
 * consume or checkLicense calls. Each request first passes checkBlocking, which refuses a new
 * request within fifteen seconds of the last accepted one unless a reply has been sent since.
 * Results arrive through IabHelper listeners or a LicenseCheckerCallback and are packed into a
 * JSONArray. callbackUnity then delivers that array to Unity as a "label:count" header followed by
 * body chunks of up to 1024 characters, all on one background thread.
 */
package jp.co.valvilio.appmarket.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;
import jp.co.valvilio.appmarket.license.Policy;
import jp.co.valvilio.appmarket.license.ServerManagedPolicy;
import jp.co.valvilio.appmarket.license.StrictPolicy;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMarketActivity extends UnityPlayerActivity {
    /**
     * Window in milliseconds during which checkBlocking rejects a second request; 1000 * 15 gives
     * 15000.
     */
    private static final long BLOCK_MSEC = 1000L * 15; // ブロック時間（ミリ秒)
    /**
     * Request code handed to IabHelper when a purchase flow starts; onActivityResult lets the
     * helper claim results that carry it.
     */
    private static final int RC_REQ_PURCHASE = 10001; // 購入用リクエストコード
    /**
     * Static, so every instance shares one sender thread; tasks run one at a time in the order
     * callbackUnity submits them.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(); // Unity送信用

    /**
     * Records which purchase flow was launched last, because one shared purchase listener serves
     * both flows and must pick the reply label.
     */
    private enum PurchaseSpec {
        IN_APP,
        SUBSCRIPTION
    }

    /**
     * One inventory listener serves both queryInventory and querySkuDetails; this value, set just
     * before each query, tells it which reply shape and label to use.
     */
    private enum QueryInventorySpec {
        INVENTORY,
        SKU_DETAILS
    }

    /**
     * Each LABEL becomes the prefix of the header message ("label:count"), and in ERROR replies it
     * is the first array element, naming the request that failed.
     */
    private enum CallbackSpec {
        SET_UP("setUp"),
        INIT_LICENSE("initLicense"),
        INIT_BILLING("initBilling"),
        CHECK_LICENSE("checkLicense"),
        QUERY_INVENTORY("queryInventory"),
        QUERY_SKU_DETAILS("querySkuDetails"),
        LAUNCH_PURCHASE_FLOW("launchPurchaseFlow"),
        LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow"),
        CONSUME("consume"),
        ERROR("error");

        public final String LABEL;

        private CallbackSpec(String label) {
            LABEL = label;
        }
    }

    /** インスタンス */
    private static AppMarketActivity sInstance = null;

    /** ライセンスキャッシュ難読化用のソルト */
    private static final byte[] SALT = new byte[] {
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };

    /** 課金ヘルパー */
    private IabHelper mHelper;

    /** バインダー */
    private IRakutenLicensingService mService;

    /** ライセンス検証機能 */
    private LicenseChecker mChecker = null;

    /** ゲームオブジェクト名 */
    private String mGameObjectName = null;

    /** メソッド名 */
    private String mMethodName = null;

    /** 課金再ブロック用のブロック開始時間 */
    private long mBlockStartAt = 0;

    /** ライセンスキー */
    private String mLicenseKey = null;

    /** 購入情報 */
    private Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** 在庫情報取得区別 */
    private QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;

    /** 購入種別区別 */
    private PurchaseSpec mPurchaseSpec = PurchaseSpec.IN_APP;

    /** デバッグフラグ */
    private boolean mIsDebugBuild = false;

    /** ペイロード */
    private String mPayload = null;

    /** サービス接続用コネクション */
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            debugLogInfo("onServiceDisconnected " + name);
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            debugLogInfo("onServiceConnected " + name);
            mService = IRakutenLicensingService.Stub.asInterface(service);
        }
    };

    /** 課金初期化完了リスナー */
    private IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener
        = new IabHelper.OnIabSetupFinishedListener() {
        // Runs when IabHelper.startSetup finishes. It sends either ERROR ["initBilling", "result
        // failure"] or INIT_BILLING [result JSON].
        @Override
        public void onIabSetupFinished(IabResult result) {
            debugLogInfo("onIabSetupFinished " + result);

            try {
                // mHelper is set to null in onDestroy, so a setup result that arrives after
                // destruction is only logged and no reply is sent.
                if(mHelper == null) {
                    debugLogWarn("mHelper is null");
                }else if (result.isFailure()) {
                    // Error replies always have the shape [failed request label, reason text].
                    JSONArray arr = new JSONArray();
                    arr.put(CallbackSpec.INIT_BILLING.LABEL);
                    arr.put("result failure");
                    callbackUnity(CallbackSpec.ERROR, arr);
                } else {
                    // IAB セットアップが正常に完了しました。
                    JSONArray paramsJson = new JSONArray();
                    paramsJson.put(result.toJSON());
                    callbackUnity(CallbackSpec.INIT_BILLING, paramsJson);
                }
            } catch (Exception e) {
                debugLogError(e);
            }
        }
    };

    /** 在庫情報取得リスナー */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
        = new IabHelper.QueryInventoryFinishedListener() {
        // Handles results for both inventory queries; mQueryInventorySpec, set on the UI thread
        // just before the query, decides the label.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            debugLogInfo("onQueryInventoryFinished.");

            try {
                // Returns without a reply once onDestroy has released the helper.
                if(mHelper == null) {
                    debugLogWarn("mHelper is null");
                    return;
                }else if (result.isFailure()) {
                    JSONArray arr = new JSONArray();
                    if(QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
                        arr.put(CallbackSpec.QUERY_INVENTORY.LABEL);
                    } else {
                        arr.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
                    }
                    arr.put("result failure");

                    callbackUnity(CallbackSpec.ERROR, arr);
                    return;
                }

                // 在庫情報キャッシュの更新
                if(null != inventory) {
                    // Every purchase the inventory reports is cached by SKU, replacing any earlier
                    // entry for that SKU. consume later looks up its Purchase in this cache.
                    List<Purchase> purchases = inventory.getAllPurchases();
                    for(Purchase purchase : purchases) {
                        mPurchases.put(purchase.getSku(), purchase);
                    }
                }

                // 在庫情報は正常に取得されました。
                JSONArray paramsJson = new JSONArray();
                // The result JSON always comes first. If inventory is null, only [result] is sent.
                paramsJson.put(result.toJSON());

                // INVENTORY reply: [result, inventory JSON].
                if(QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
                    if(null != inventory) {
                        paramsJson.put(inventory.toJSON());
                    }
                    callbackUnity(CallbackSpec.QUERY_INVENTORY, paramsJson);
                } else if(QueryInventorySpec.SKU_DETAILS.equals(mQueryInventorySpec)) {
                    // SKU_DETAILS reply: [result, {sku: details JSON, ...}], built from the
                    // inventory's SKU map.
                    if(null != inventory) {
                        Map<String, SkuDetails> map = inventory.getSkuMap();
                        JSONObject jsonObj = new JSONObject();
                        for (String key: map.keySet()){
                            jsonObj.put(key,map.get(key).toJSON());
                        }
                        paramsJson.put(jsonObj);
                    }
                    callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, paramsJson);
                }
            } catch (Exception e) {
                debugLogError(e);
            }
        }
    };

    /** 購入リスナー */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
        = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Checks a finished purchase in order: result failure, then a missing purchase, then a
            // payload mismatch, and only then reports success. Each failure is sent as ERROR with
            // the label of the flow recorded in mPurchaseSpec.
            debugLogInfo("onIabPurchaseFinished: " + result + ", purchase: " + purchase);

            try {
                // Returns without any reply once onDestroy has released the helper.
                if(mHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    JSONArray arr = new JSONArray();
                    if(mPurchaseSpec==PurchaseSpec.SUBSCRIPTION) {
                        arr.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                    } else {
                        arr.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                    }
                    arr.put("result failure");
                    
                    callbackUnity(CallbackSpec.ERROR, arr);
                } else if (null == purchase) {
                    JSONArray arr = new JSONArray();
                    if(mPurchaseSpec==PurchaseSpec.SUBSCRIPTION) {
                        arr.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                    } else {
                        arr.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                    }
                    arr.put("empty purchase");
                    
                    callbackUnity(CallbackSpec.ERROR, arr);
                } else if (!purchase.getDeveloperPayload().equals(mPayload)) {
                    debugLogWarn("payload not match " + mPayload + ", "
                                 + purchase.getDeveloperPayload());
                    JSONArray arr = new JSONArray();
                    if(mPurchaseSpec==PurchaseSpec.SUBSCRIPTION) {
                        arr.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                    } else {
                        arr.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                    }
                    arr.put("invalid payload");
                    
                    callbackUnity(CallbackSpec.ERROR, arr);
                } else {
                    // 購入成功
                    mPurchases.put(purchase.getSku(), purchase);

                    // 購入結果（JSONフォーマット）
                    JSONArray paramsJson = new JSONArray();
                    // Success reply: [result JSON, purchase JSON]. The purchase is also cached
                    // under its SKU so consume can find it.
                    paramsJson.put(result.toJSON());
                    paramsJson.put(purchase.toJSON());

                    // A flow launched as a subscription always replies with the subscription
                    // label. For the in-app flow, the label follows the purchase's item type:
                    // "inapp" maps to LAUNCH_PURCHASE_FLOW, and any other type maps to
                    // LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.
                    if(mPurchaseSpec==PurchaseSpec.SUBSCRIPTION) {
                        callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
                    } else  {
                        if (purchase.getItemType().equals("inapp")) {
                            callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, paramsJson);
                        } else {
                            callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW,
                                          paramsJson);
                        }
                    }
                }
            } catch (Exception e) {
                debugLogError(e);
            }
        }
    };

    /** 消費リスナー */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
        = new IabHelper.OnConsumeFinishedListener() {
        // Reports a finished consume. On success it sends [result] plus the purchase JSON when a
        // purchase is present; on failure it sends ERROR ["consume", "result failure"].
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            debugLogInfo("Consumption finished. Purchase: " + purchase + ", result: " + result);

            try {
                if(mHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    JSONArray arr = new JSONArray();
                    arr.put(CallbackSpec.CONSUME.LABEL);
                    arr.put("result failure");
                    
                    callbackUnity(CallbackSpec.ERROR, arr);
                } else {
                    // 購入結果（JSONフォーマット）
                    JSONArray paramsJson = new JSONArray();
                    paramsJson.put(result.toJSON());
                    if(purchase != null) {
                        paramsJson.put(purchase.toJSON());
                    }
                    
                    callbackUnity(CallbackSpec.CONSUME, paramsJson);
                }
            } catch (Exception e) {
                debugLogError(e);
            }
        }
    };

    /**
     * インスタンスの取得
     * @return AppMarketActivity インスタンス
     */
    public static AppMarketActivity getInstance() {
        // Returns null before onCreate has run and after onDestroy has run.
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Any failure while registering the instance or binding aborts creation with a
        // RuntimeException.
        try {
            // インスタンスの生成
            sInstance = this;

            // The intent is made explicit by setting both an action and a target package.
            Intent serviceIntent = new Intent( "jp.co.valvilio.appmarket.billing.CHECK_LICENSE" );
            serviceIntent.setPackage( "jp.co.valvilio.appmarket" );

            // アプリマーケットのサービスに接続します。
            getApplicationContext().bindService(serviceIntent,
                                                mServiceConn,
                                                Context.BIND_AUTO_CREATE);
        } catch(Exception e) {
            debugLogError(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is disposed and set to null here, so listener callbacks that arrive later see
        // null and stop. The service is unbound through the application context because it was
        // bound through that same context.
        super.onDestroy();
        debugLogInfo("onDestroy");
        // インスタンスの破棄
        sInstance = null;

        // 課金リソースを解放
        debugLogInfo("Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        // アプリマーケットのサービス接続を解除します。
        if(mServiceConn != null) {
            getApplicationContext().unbindService(mServiceConn);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugLogInfo("onActivityResult " + requestCode + ", " + resultCode + ", " + data);

        // Results for the helper's purchase request are consumed by IabHelper, which then calls
        // mPurchaseFinishedListener. Every other result goes to the Unity activity.
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            debugLogInfo("onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * ゲームオブジェクト設定
     * <p>
     * Unity Game Objectのデータを設定します。
     * </p>
     * @param base64EncodedPublicKey Base64EncordeLicense Key.
     * @param gameObjectName GameObject Name.
     * @param methodName Method Name to callback from AppMarketActivity.
     */
    public void setUp(String base64EncodedPublicKey,
                      String gameObjectName,
                      String methodName) {
        // Stores the key and reply target, then replies SET_UP with an empty array, which is sent
        // as "setUp:1" followed by "[]".
        debugLogInfo("setUp "
                     + LogUtil.extract(base64EncodedPublicKey) + ", "
                     + LogUtil.extract(gameObjectName) + ", "
                     + LogUtil.extract(methodName));
        try {
            // With no game object there is no target for replies, so the call returns silently and
            // nothing is stored.
            if(gameObjectName == null) {
                debugLogWarn("null gameObjectName");
                return;
            }

            // A null methodName is still stored. Because initBilling and initLicense check it,
            // they would then refuse with "setUp has not done.".
            if(methodName == null) {
                debugLogWarn("null methodName");
            }

            // UnityGameObjectのロケーションを登録
            if(checkBlocking(CallbackSpec.SET_UP)) {
                // キャッシュ
                mLicenseKey = base64EncodedPublicKey;
                mGameObjectName = gameObjectName;
                mMethodName = methodName;
                
                // ユニティスレッド同期
                Thread.sleep(20);

                // The empty array serializes to "[]", which is two characters and so fits in one
                // packet.
                JSONArray arr = new JSONArray();
                callbackUnity(CallbackSpec.SET_UP, arr);
            }
        } catch(Exception e) {
            debugLogError(e);
            // Any exception, including an interrupted sleep, is logged and rethrown unchecked to
            // the caller.
            throw new RuntimeException(e);
        }
    }


    /**
     * 課金の初期化
     */
    public void initBilling() {
        // Requires setUp. Each accepted call builds a new IabHelper from the cached key, then
        // starts setup on the UI thread; the outcome arrives in mSetUpFinishedListener.
        debugLogInfo("initBilling");
        try {
            if ((mGameObjectName == null)
                || (mMethodName == null)) {
                debugLogWarn("setUp has not done.");
                return;
            }
            if(checkBlocking(CallbackSpec.INIT_BILLING)) {
                // mIsDebugBuild is read here, so setRunningAsDebug must be called before
                // initBilling for the helper's own logging to be enabled.
                mHelper = new IabHelper(this, mLicenseKey);

                // デバッグ出力設定
                mHelper.enableDebugLogging(mIsDebugBuild);

                // startSetup is posted to the UI thread, so this method returns before setup
                // begins.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mHelper.startSetup(mSetUpFinishedListener);
                    }
                });
            }
        } catch(Exception e) {
            // Unexpected failures are reported as ERROR ["initBilling", "unexpected error " +
            // message].
            debugLogError(e);
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.INIT_BILLING.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
        }
    }

    /**
     * ライセンスの初期化
     * @param policyName ポリシー名
     */
    public void initLicense(String policyName) {
        // Builds a LicenseChecker for the named policy and replies INIT_LICENSE with an empty
        // array from a short-lived thread after 20 ms. No license is checked until checkLicense is
        // called.
        debugLogInfo("initLicense " + policyName);
        try {
            if ((mGameObjectName == null) || (mMethodName == null)) {
                debugLogWarn("setUp has not done.");
                return;
            }

            // 課金ブロック
            if(checkBlocking(CallbackSpec.INIT_LICENSE)) {
                // Only the simple class names "StrictPolicy" and "ServerManagedPolicy" are
                // accepted. Any other name, including null, throws here. The catch below turns
                // this into ERROR ["initLicense", "unexpected error invalid policyName X"].
                Policy policy = policyByName(policyName);
                if (policy == null) {
                    throw new RuntimeException("invalid policyName " + policyName);
                }

                // ライセンス検証機能
                mChecker = new LicenseChecker(this, policy, mLicenseKey);

                // The reply is sent from a new thread, so initLicense returns before Unity
                // receives INIT_LICENSE.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // ユニティスレッド同期
                            Thread.sleep(20);
                            
                            JSONArray arr = new JSONArray();
                            callbackUnity(CallbackSpec.INIT_LICENSE, arr);
                        } catch(Exception e) {
                            debugLogError(e);
                        }
                    }
                }).start();
            }
        } catch(Exception e) {
            debugLogError(e);
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.INIT_LICENSE.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
        }
    }

    /**
     * ライセンス検証
     * @throws JSONException
     * @throws RemoteException
     * @throws Base64DecoderException
     */
    public void checkLicense() throws JSONException,
                                      RemoteException,
                                      Base64DecoderException {
        // Needs a successful initLicense. The verdict arrives later through the callback below as
        // CHECK_LICENSE [completed, allowed].
        debugLogInfo("checkLicense");

        // ライセンス検証機能の初期化が完了していません。
        if(mChecker == null) {
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.CHECK_LICENSE.LABEL);
                paramsJson.put("initLicense has not called successfully.");
                
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
            return;
        }

        if(!checkBlocking(CallbackSpec.CHECK_LICENSE)) {
            debugLogInfo("checkLicense blocked");
            return;
        }

        debugLogInfo("start checkAccess");
        // The callback maps allow to [true, true], dontAllow to [true, false], and
        // applicationError to [false, false]. The first flag tells whether the check finished; the
        // second tells whether access was granted.
        mChecker.checkAccess( new LicenseCheckerCallback() {
                @Override
                public void allow(int reason) {
                    debugLogInfo("allow " + reason);

                    // 正常に（ライセンスに）アクセスしました。
                    // ガード対象に対して適切に処理してください。
                    JSONArray params = new JSONArray();
                    params.put(true);
                    params.put(true); // 許可と判断します。
                    try {
                        callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                    } catch(JSONException e) {
                        debugLogError(e);
                    }
                }
                @Override
                public void dontAllow(int reason) {
                    debugLogInfo("dontAllow " + reason);

                    // （ライセンスに）アクセスすることができません。
                    // ガード対象に対して適切にエラー処理してください。
                    JSONArray params = new JSONArray();
                    params.put(true);
                    params.put(false); // 不許可と判断します。
                    try {
                        callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                    } catch(JSONException e) {
                        debugLogError(e);
                    }
                }
                @Override
                public void applicationError(int errorCode) {
                    debugLogInfo("applicationError " + errorCode);

                    // エラーが発生しました。ガード対象に対して適切にエラー処理してください。
                    JSONArray params = new JSONArray();
                    // An application error reports the check as not completed. The reason code is
                    // only logged, not sent.
                    params.put(false);
                    params.put(false);
                    try {
                        callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                    } catch(JSONException e) {
                        debugLogError(e);
                    }
                }
            });
    }

    /**
     * 在庫情報の取得
     * @throws JSONException
     */
    public void queryInventory() throws JSONException {
        // Needs initBilling. The query runs on the UI thread, and mGotInventoryListener replies
        // with QUERY_INVENTORY [result, inventory].
        debugLogInfo("queryInventory");
        // 課金初期が完了していません。
        if(mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.QUERY_INVENTORY.LABEL);
                paramsJson.put("helper is null");

                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
            return;
        }

        if(!checkBlocking(CallbackSpec.QUERY_INVENTORY)) {
            return;
        }

        // The spec is set in the same UI-thread task that starts the query, so the listener reads
        // the value that belongs to this query.
        runOnUiThread(new Runnable() {
            public void run() {
                mQueryInventorySpec = QueryInventorySpec.INVENTORY;
                mHelper.queryInventoryAsync(true, mGotInventoryListener);
            }
        });
    }

    /**
     * アイテムの購入
     * @param itemId　Item-ID。
     * @param payload ペイロード。
     * @throws JSONException
     */
    public void launchPurchaseFlow(final String itemId,
                                   final String payload) throws JSONException {
        // Needs initBilling. The payload is stored for the listener to compare against the
        // returned purchase, and the flow is started on the UI thread with RC_REQ_PURCHASE.
        debugLogInfo("launchPurchaseFlow " + itemId + ", " + payload);
        // 課金初期が完了していません。
        if(mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                paramsJson.put("initBilling has not called successfully.");

                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
            return;
        }
        
        // 課金ブロック
        if(!checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) {
            return;
        }

        // mPurchaseSpec and mPayload are set just before the launch, because
        // mPurchaseFinishedListener reads both to label and validate the result.
        runOnUiThread(new Runnable() {
            public void run() {
                mPurchaseSpec = PurchaseSpec.IN_APP;
                mPayload = payload;
                mHelper.launchPurchaseFlow(AppMarketActivity.this,
                                           itemId,
                                           RC_REQ_PURCHASE,
                                           mPurchaseFinishedListener,
                                           payload);
            }
        });
    }

    /**
     * サブスクリプションアイテムの購入
     * @param itemId　Item-ID。
     * @param payload ペイロード。
     * @throws JSONException
     */
    public void launchSubscriptionPurchaseFlow(final String itemId,
                                               final String payload) throws JSONException {
        // Same as launchPurchaseFlow, but marks the flow as SUBSCRIPTION and starts the helper's
        // subscription flow. Success and failure replies then carry the subscription label.
        debugLogInfo("launchSubscriptionPurchaseFlow " + itemId + ", " + payload);
        // 課金初期が完了していません。
        if(mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                paramsJson.put("initBilling has not called successfully.");

                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
            return;
        }

        // 課金ブロック
        if(!checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                mPurchaseSpec = PurchaseSpec.SUBSCRIPTION;
                mPayload = payload;
                mHelper.launchSubscriptionPurchaseFlow(AppMarketActivity.this,
                                                       itemId,
                                                       RC_REQ_PURCHASE,
                                                       mPurchaseFinishedListener,
                                                       payload);
            }
        });
    }

    /**
     * アイテム詳細の取得
     * @param itemIds Item-IDリスト。
     * @throws JSONException
     */
    public void querySkuDetails(final String [] itemIds) throws JSONException {
        // Needs initBilling. The SKU array is copied into a list on the UI thread and queried with
        // details. The reply is QUERY_SKU_DETAILS [result, {sku: details}].
        debugLogInfo("querySkuDetails " + LogUtil.extract(itemIds));
        // 課金初期が完了していません。
        if(mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
                paramsJson.put("initBilling has not called successfully.");

                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
            return;
        }

        // 明細取得ブロック
        if(!checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) {
            return;
        }
        
        runOnUiThread(new Runnable() {
            public void run() {
                // Each given SKU is added to the list of SKUs whose details are requested.
                List<String> moreSkus = new ArrayList<String>();
                for(String itemId : itemIds) {
                    moreSkus.add(itemId);
                }
                mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
                mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
            }
        });
    }

    /**
     * 消費処理
     * @param itemId Item-ID。
     * @throws JSONException
     */
    public void consume(String itemId) throws JSONException {
        // Needs initBilling. The Purchase to consume is taken from mPurchases, so the SKU must
        // already be cached by an inventory query or a successful purchase in this session.
        debugLogInfo("consume " + itemId);
        // 課金初期が完了していません。
        if(mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();

                paramsJson.put(CallbackSpec.CONSUME.LABEL);
                paramsJson.put("initBilling has not called successfully.");

                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch(Exception e2) {
                debugLogError(e2);
            }
            return;
        }

        // 課金ブロック
        if(!checkBlocking(CallbackSpec.CONSUME)) {
            return;
        }
        
        // 購入情報の取得
        final Purchase purchase = mPurchases.get(itemId);

        // consumeAsync is posted to the UI thread. The reply comes through
        // mConsumeFinishedListener.
        runOnUiThread(new Runnable() {
            public void run() {
                // 非同期消費処理
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        });
    }

    /**
     * デバッグフラグのオン
     */
    public void setRunningAsDebug() {
        // デバッグプリントフラグON
        mIsDebugBuild = true;
    }

    /**
     * コールバック
     * @param cb コールバック種別
     * @param paramsJsonArr パラメータJSON配列
     * @throws JSONException
     */
    private void callbackUnity(CallbackSpec cb,
                               JSONArray paramsJsonArr) throws JSONException {
        // The reply is serialized and split into chunks on the caller's thread. Delivery is queued
        // on SENDER. Every reply then ends by resetting mBlockStartAt to 0, so sending any reply,
        // even an error, allows the next request at once.
        debugLogInfo("callbackUnity " + cb + ", " + paramsJsonArr);

        // ボディー
        final String body = paramsJsonArr.toString(0);

        // ブロック数計算
        final List<String> packets = new ArrayList<String>();
        // Splits the body into 1024-character slices. For example, a 2500-character body gives
        // chunks of 1024, 1024 and 452, with the header "consume:3". A short body such as "[]"
        // gives one chunk.
        for(int index=0; index<body.length(); index+=1024) {
            int length = body.length() - index;
            if(1024 < length) {
                length = 1024;
            }
            packets.add(body.substring(index, index + length));
        }

        // ヘッダ
        final String firstMessage = cb.LABEL + ":" + packets.size();
        
        debugLogInfo("firstMessage " + firstMessage);
        debugLogInfo("body: " + body);

        // One sender sends each answer whole, so that two answers never interleave.
        SENDER.execute(new Runnable() {
            // Runs on the sender thread. The header goes first, then each chunk, all to the game
            // object and method stored by setUp.
            @Override
            public void run() {
                // ヘッダ送信
                UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, firstMessage);

                // ボディパケット送信
                for(String packet : packets) {
                    try {
                        debugLogInfo("packet: " + packet);
                        UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, packet);
                        // Waits 50 ms after each chunk before sending the next one.
                        Thread.sleep(50);
                    } catch(InterruptedException e) {
                        // An interrupt only skips the rest of that pause; the remaining chunks are
                        // still sent.
                        debugLogError(e);
                    }
                }
            }
        });
        
        // ブロックのクリア
        mBlockStartAt = 0;
    }
    
    /**
     * 処理ブロック
     * @param spec ブロック対象のコールバック種別
     * @return 処理を続行できる場合 true
     * @throws JSONException
     */
    private boolean checkBlocking(CallbackSpec spec) throws JSONException {
        // アクセス時間取得判定
        long elapsedMSec = TimeUtil.now() - mBlockStartAt;
        // For example, a request accepted at time t followed by another at t+5000 gives an elapsed
        // time of 5000, which is below 15000. The second request gets ERROR [label, "blocked.
        // duplicated request."] and false. Because that error reply goes through callbackUnity,
        // which resets mBlockStartAt, the block is cleared. When a request is accepted, the
        // current time is stored instead.
        if(elapsedMSec < BLOCK_MSEC) {
            debugLogInfo("blocked. elapsed " + elapsedMSec + " / " + BLOCK_MSEC
                         + " msec");
            
            // 課金ブロック
            JSONArray arr = new JSONArray();
            arr.put(spec.LABEL);
            arr.put("blocked. duplicated request.");
            callbackUnity(CallbackSpec.ERROR, arr);
            return false;
        } else {
            // ブロック開始時間のキャッシュ
            mBlockStartAt = TimeUtil.now();
            return true;
        }
    }

    /**
     * インフォメーションログ出力
     * @param message メッセージ
     */
    private void debugLogInfo(String message) {
        // All the log helpers do nothing until setRunningAsDebug has been called. Until then,
        // exceptions caught in the listeners leave no trace.
        if(mIsDebugBuild) {
            LogUtil.i(AppMarketActivity.this,
                      message);
        }
    }

    /**
     * ワーニングログ出力
     * @param e イグセプション
     */
    private void debugLogWarn(Exception e) {
        if(mIsDebugBuild) {
            LogUtil.w(AppMarketActivity.this,
                      e);
        }
    }
    
    /**
     * ワーニングログ出力
     * @param message メッセージ
     */
    private void debugLogWarn(String message) {
        if(mIsDebugBuild) {
            LogUtil.w(AppMarketActivity.this,
                      message);
        }
    }
    
    /**
     * エラー
     * @param e イグセプション
     */
    private void debugLogError(Exception e) {
        if(mIsDebugBuild) {
            LogUtil.e(e);
        }
    }
    
    /**
     * ポリシー取得
     * @param policyName ポリシー名
     * @return ポリシー
     */
    private Policy policyByName(String policyName) {
        return StrictPolicy.class.getSimpleName().equals(policyName) ? new StrictPolicy() :
            ServerManagedPolicy.class.getSimpleName().equals(policyName) ? new ServerManagedPolicy(this, new AESObfuscator(SALT, getApplication().getPackageName(), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)))
                 : null;
    }
}

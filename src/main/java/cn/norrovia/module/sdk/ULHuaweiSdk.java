/*
 * Wraps the HMS account, game, update and in-app purchase APIs behind one lazily created singleton
 * that the game drives from its activity. init builds the sign-in, player and buoy clients and
 * starts JOS app initialisation. Its success, or most of its failures, leads to a silent sign-in
 * that falls back to the interactive sign-in screen, whose result comes back through
 * handleSignInResult. Payment runs payV4, then a price-based purchase intent, then the cashier
 * page; handlePayResult or getOrder then passes each signed purchase to deliverProduct.
 * deliverProduct verifies the purchase, rewards it once per purchase token, records the token in a
 * JSON cache file on external storage and consumes the purchase. The static pay parameters,
 * stop-dispatch flag, public key and isGame value are shared by all these callbacks, so init and
 * setPayCallback must run before any payment.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULFile;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.AntiAddictionCallback;
import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.PlayersClient;
import com.huawei.hms.jos.games.buoy.BuoyClient;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 华为SDK
 */
public class ULHuaweiSdk {
    private final static String TAG = "ULHuaweiSdk";

    /**
     * Key under which the pay callback's getPayInfoObj returns the product table indexed by payId;
     * payV4 and deliverProduct read "proName" and "price" from the entry for the current payId.
     */
    public static final String CHANNEL_PAY_INFO_OBJ_NAME = "o_sdk_pay_huawei_pay_info";

    private PlayersClient playersClient;
    private AccountAuthService accountAuthService;
    private BuoyClient buoyClient;
    /**
     * Written only through setLogin; both sign-in success paths set it to true, and logout leaves
     * it unchanged.
     */
    private boolean isLogin = false;//登录状态
    /**
     * Read from config in init with default "1". Besides choosing the account auth params, it
     * picks the purchase service catalog in createPurchaseReq. Because it starts as "0", a request
     * built before init runs takes the non-game catalog.
     */
    private static String isGame = "0";

    private boolean loginEnabled = true;//是否在游戏启动时拉起登录
    private boolean forceLogin = false;//是否强制要求登录
    private boolean forceCheckRealName = true;//是否强制检查实名
    private boolean forceAntiAddiction = true;//是否强制防沉迷

    private LoginListener loginListener;

    /**
     * Parameters of the most recent payV4 call. The field is static and replaced on every call, so
     * every later callback (cashier result, owned-purchase delivery, failures) reports against
     * whichever payment was requested last.
     */
    private static JsonObject mPayParams;
    /**
     * Must be set through setPayCallback before payV4, handlePayResult or getOrder run, since
     * those paths call it without a null check.
     */
    private PayCallback mPayCallback;
    /**
     * Copied from the "isStopDispatch" field of the pay params in payV4 and passed unchanged into
     * every paySuccess, payFailed and payCancel call.
     */
    private static boolean isStopDispatch;
    /**
     * Filled from config in init. CipherUtil.doCheck uses it to verify both the purchase intent's
     * payment data and each purchase record before delivery.
     */
    private static String payPublicKey = "";

    /**
     * Starts as the game auth params; init swaps in the general params when config says this is
     * not a game. Both the sign-in service and the JOS AppParams are built from it, so init must
     * settle it before calling initJosAppsClient.
     */
    private static AccountAuthParams accountAuthParams = AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME;

    private static ULHuaweiSdk instance;

    /**
     * Notified by silent sign-in success and by handleSignInResult. When silentLogin falls back to
     * the sign-in screen it does not call this, so that outcome arrives only through
     * handleSignInResult.
     */
    interface LoginListener {
        void success();

        void failed(String msg);
    }

    /**
     * Creates the shared instance on first call, without locking; the anonymous callbacks below
     * use it to reach the same object.
     */
    public static ULHuaweiSdk getInstance() {
        if (instance == null) {
            instance = new ULHuaweiSdk();
        }
        return instance;
    }


    /**
     * isGame is read first because it decides accountAuthParams, which both the auth service and
     * initJosAppsClient read. setAuthorizationCode asks for an authorization code in the sign-in
     * result. The player and buoy clients created here are used later by getPlayerInfo and the
     * float-window methods without null checks.
     */
    public void init(final Activity activity) {
        isGame = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_huawei_isgame", "1");
        if (!"1".equals(isGame)) {
            accountAuthParams = AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM;
        }
        AccountAuthParams authParams = new AccountAuthParamsHelper(accountAuthParams).setAuthorizationCode().createParams();
        accountAuthService = AccountAuthManager.getService(activity, authParams);
        playersClient = Games.getPlayersClient(activity);
        buoyClient = Games.getBuoyClient(activity);
        initJosAppsClient(activity);
        payPublicKey = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_huawei_paypublickey", "");
    }

    private void initJosAppsClient(final Activity activity) {
        // The anti-addiction exit notice only ends the game when forceAntiAddiction is on;
        // otherwise it is just logged.
        AntiAddictionCallback callback = new AntiAddictionCallback() {
            @Override
            public void onExit() {
                ULLog.i(TAG, "AntiAddictionCallback:onExit");
                if (isForceAntiAddiction()) {
                    exitGame();
                }
            }
        };
        AppParams appParams = new AppParams(accountAuthParams, callback);
        // The JOS init result decides what follows. Success, or any ApiException other than 7401,
        // goes on to loginOnGameStart. A 7401 failure restarts this whole method, with no retry
        // count. A failure that is not an ApiException neither retries nor signs in.
        JosApps.getJosAppsClient(activity).init(appParams)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ULLog.i(TAG, "initTask:onSuccess");
                        loginOnGameStart(activity);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ULLog.i(TAG, "initTask:onFailure:" + e.getMessage());
                        //初始化失败
                        if (e instanceof ApiException) {
                            int status = ((ApiException) e).getStatusCode();
                            if (status != 7401) {
                                //其他初始化失败 直接调起登录
                                loginOnGameStart(activity);
                            } else {
                                //状态码7401 重新初始化
                                initJosAppsClient(activity);
                            }
                        }
                    }
                });
    }

    /**
     * 手动检查更新
     *
     * @param activity
     */
    public void checkUpdate(final Activity activity) {
        // The update client reports asynchronously to this callback. Only onUpdateInfo acts; the
        // other three methods only log.
        JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new CheckUpdateCallBack() {
            @Override
            public void onUpdateInfo(Intent intent) {
                ULLog.i(TAG, "checkUpdate:onUpdateInfo");
                if (intent != null) {
                    // The status, failcause and failreason extras are only logged; the decision
                    // rests on whether the "updatesdk_update_info" extra is an ApkUpgradeInfo.
                    int returnCode = intent.getIntExtra("status", 0);
                    int rtnCode = intent.getIntExtra("failcause", 0);
                    ULLog.i(TAG, "checkUpdate:statsu=" + returnCode + ";rtnCode=" + rtnCode);
                    String rtnMessage = intent.getStringExtra("failreason");
                    ULLog.e(TAG, "checkUpdate:fail reason:" + rtnMessage);
                    Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                    if (info instanceof ApkUpgradeInfo) {
                        ULLog.i(TAG, "checkUpdate:检查更新成功");
                        ApkUpgradeInfo upgradeInfo = (ApkUpgradeInfo) info;
                        //系统内旧版本号
                        int oldVersionCode = upgradeInfo.getOldVersionCode_();
                        int versionCode = upgradeInfo.getVersionCode_();
                        ULLog.i(TAG, "checkUpdate:old version:" + oldVersionCode + ";new version:" + versionCode);
                        // The dialog appears only when the store's version code is higher, e.g.
                        // installed 12 and available 13. It is shown non-forced, so the user can
                        // decline.
                        if (versionCode > oldVersionCode) {
                            checkUpdatePop(false, activity, upgradeInfo);
                        }
                    }
                }
            }

            @Override
            public void onMarketInstallInfo(Intent intent) {
                ULLog.i(TAG, "onMarketInstallInfo");
            }

            @Override
            public void onMarketStoreError(int i) {
                ULLog.i(TAG, "onMarketStoreError");
            }

            @Override
            public void onUpdateStoreError(int i) {
                ULLog.i(TAG, "onUpdateStoreError");
            }
        });
    }

    /**
     * 检测更新对话框
     *
     * @param isForce
     * @param activity
     * @param upgradeInfo
     */
    public void checkUpdatePop(boolean isForce, Activity activity, ApkUpgradeInfo upgradeInfo) {
        // isForce goes straight to the update dialog; checkUpdate always passes false.
        JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, upgradeInfo, isForce);
    }

    /**
     * Reached from the JOS init callbacks, so setLoginEnabled(false) must be called before init to
     * stop the automatic sign-in.
     */
    public void loginOnGameStart(final Activity activity) {
        if (isLoginEnabled()) {
            ULHuaweiSdk.getInstance().silentLogin(activity);
        }
    }

    /**
     * Tries a sign-in without UI first. Success marks the login and notifies the listener. An
     * ApiException failure launches the interactive sign-in activity with request code 1002, whose
     * result the host must pass to handleSignInResult. Any other failure does nothing further.
     */
    public void silentLogin(final Activity activity) {
        Task<AuthAccount> task = accountAuthService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                ULLog.i(TAG, "silentSignIn success");
                // 获取帐号
                setLogin(true);
                if (loginListener != null) {
                    loginListener.success();
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    ULLog.e(TAG, "silentSignIn failed:" + ((ApiException) e).getStatusCode());
                    activity.startActivityForResult(accountAuthService.getSignInIntent(), 1002);
                }
            }
        });
    }

    /**
     * 注销账号
     *
     * @param activity
     * @param reLogin
     */
    public void logout(final Activity activity, final boolean reLogin) {
        Task<Void> task = accountAuthService.signOut();
        // The completion listener fires whether signOut succeeded or failed, so reLogin starts
        // silentLogin in both cases.
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> signOutTask) {
                //注销账号的回调
                ULLog.i(TAG, "logout:onComplete");
                if (reLogin) {
                    silentLogin(activity);
                }
            }
        });
    }

    /**
     * Parses the intent returned by the sign-in activity. A null intent is reported to the
     * listener as a failure without any toast. On a parse failure the status code picks the toast,
     * or the real-name dialog for 7021. Every failure branch then notifies the listener.
     */
    public void handleSignInResult(final Activity activity, Intent data) {
        if (data == null) {
            ULLog.e(TAG, "signIn intent is null");
            if (loginListener != null) {
                loginListener.failed("signIn intent is null");
            }
            return;
        }
        // 返回码处理
        Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
        authAccountTask.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                // 登录授权成功
                ULLog.i(TAG, "handleSignInResult:sign in success:" + authAccount.toString());
                ULHuaweiSdk.getInstance().setLogin(true);
                if (loginListener != null) {
                    loginListener.success();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                String logMsg = "sign in failed:parseAuthResultFromIntent failed:" + e.getMessage();
                ULLog.e(TAG, logMsg);
                if (e instanceof ApiException) {
                    switch (((ApiException) e).getStatusCode()) {
                        case 2005://请检查网络
                            ULTool.showToast(activity, "登录失败，请检查网络");
                            break;
                        case 2012://登录取消
                            ULTool.showToast(activity, "登录取消");
                            break;
                        case 7021://实名认证失败
                            // With forceCheckRealName off, a 7021 failure shows nothing to the
                            // user and only the listener learns of it.
                            if (isForceCheckRealName()) {
                                showRealNameMessage(activity);
                            }
                            break;
                        default:
                            ULTool.showToast(activity, "登录失败");
                            break;
                    }
                } else {
                    ULTool.showToast(activity, "登录失败");
                }
                if (loginListener != null) {
                    loginListener.failed("sign in failed:parseAuthResultFromIntent:" + e.getMessage());
                }
            }
        });
    }

    /**
     * 获取Login状态
     */
    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    /**
     * Fetches the current player asynchronously and hands the result to the caller's listeners;
     * playersClient exists only after init.
     */
    public void getPlayerInfo(OnSuccessListener<Player> onSuccess, OnFailureListener onFailure) {
        playersClient.getGamePlayer().
                addOnSuccessListener(onSuccess).
                addOnFailureListener(onFailure);
    }

    /**
     * 展示实名提示
     */
    public void showRealNameMessage(Activity activity) {
        // The dialog is always shown on the manager's game activity, not on the activity passed
        // in. The first button exits the game; the second retries silentLogin, whose failure opens
        // the sign-in screen again.
        ULTool.showDialog(NorroViaManager.getGameActivity(), "提示", "实名认证失败，请点击确定后进行实名认证,成功实名后才能进入游戏", "退出", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ULHuaweiSdk.getInstance().exitGame();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ULHuaweiSdk.getInstance().silentLogin(NorroViaManager.getGameActivity());
            }
        });
    }

    /**
     * 显示浮标
     */
    public void showFloatWindow() {
        // buoyClient is created in init, so this and hideFloatWindow need init to have run.
        buoyClient.showFloatWindow();
    }

    /**
     * 隐藏浮标
     */
    public void hideFloatWindow() {
        buoyClient.hideFloatWindow();
    }

    /**
     * 判断是否支持IAP SDK所提供的支付能力
     */
    public void isPayEnvReady(final Activity activity, OnSuccessListener<IsEnvReadyResult> onSuccess, OnFailureListener onFailure) {
        // Builds an IAP client for this call; the result reaches only the caller's listeners.
        Iap.getIapClient(activity).isEnvReady()
                .addOnSuccessListener(onSuccess)
                .addOnFailureListener(onFailure);
    }

    /**
     * 支付
     *
     * @param activity
     * @param payParams
     */
    public void payV4(final Activity activity, final JsonObject payParams) {
        // Stored before the async steps so every later callback can report against it. The flow
        // is: environment check, price computation, cache entry write, purchase intent, signature
        // check, cashier page.
        mPayParams = payParams;
        ULHuaweiSdk.getInstance().isPayEnvReady(activity, new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                ULTool.showToast(activity, "调起支付可能稍慢，请耐心等待");
                // The payId selects the product entry. If it is absent, payInfo is null and the
                // GetJsonVal defaults give an empty name and price "0".
                String payId = ULTool.GetJsonVal(mPayParams, "payId", "");
                JsonObject payInfo = ULTool.GetJsonValObject(mPayCallback.getPayInfoObj(CHANNEL_PAY_INFO_OBJ_NAME), payId, null);
                String proName = ULTool.GetJsonVal(payInfo, "proName", "");
                // The configured price is in hundredths: "600" gives 6.0 and "1" gives 0.01. A
                // missing or zero price gives 0 and is raised to 0.01, so the requested amount is
                // never zero.
                float proFloatPrice = Float.parseFloat(ULTool.GetJsonVal(payInfo, "price", "0")) / 100;
                if (proFloatPrice <= 0) {
                    proFloatPrice = 0.01f;
                }
                // Always two decimals and at least one integer digit, e.g. 0.5 becomes "0.50" and
                // 6.0 becomes "6.00".
                DecimalFormat decimalFormat = new DecimalFormat("######0.00");
                String proPrice = decimalFormat.format(proFloatPrice);
                //是否截停后续支付分发逻辑
                isStopDispatch = ULTool.GetJsonValBoolean(mPayParams, "isStopDispatch", false);

                //支付成功后可以执行补单的支付信息缓存数据
                String reqId = ULTool.createOrderNo(activity);
                // Read, append, write back: updatePayCacheInfo overwrites the file, so the whole
                // existing array is carried along. The entry is written before the purchase
                // starts, so it is still there if the app restarts before delivery.
                JsonArray cacheArray = ULHuaweiSdk.getInstance().readPayCacheInfo(activity);
                JsonObject payCache = new JsonObject();
                payCache.set("requestId", reqId);
                payCache.set("payDataStr", mPayParams);
                cacheArray.add(payCache);
                ULHuaweiSdk.getInstance().updatePayCacheInfo(activity, cacheArray);
                ULLog.i(TAG, "新增后的支付信息:" + ULHuaweiSdk.getInstance().readPayCacheInfo(activity).toString());

                //创建支付对象
                PurchaseIntentWithPriceReq req = ULHuaweiSdk.getInstance().createPurchaseReq(reqId, proName, proPrice, isGame);
                //支付请求
                Iap.getIapClient(activity).createPurchaseIntentWithPrice(req).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        //支付数据签名验签
                        if (CipherUtil.doCheck(result.getPaymentData(), result.getPaymentSignature(), payPublicKey)) {
                            ULLog.i(TAG, "验签成功");
                            Status status = result.getStatus();
                            if (status.hasResolution()) {
                                try {
                                    //拉起收银台页面
                                    status.startResolutionForResult(activity, 4001);
                                    return;
                                } catch (IntentSender.SendIntentException exp) {
                                    exp.printStackTrace();
                                }
                            }
                            //没有唤起收银台页面
                            mPayCallback.payFailed(mPayParams, isStopDispatch);
                            ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "启动支付页面失败");
                        } else {
                            ULLog.i(TAG, "未验签成功");
                            mPayCallback.payFailed(mPayParams, isStopDispatch);
                            ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "支付初始验签失败");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof IapApiException) {
                            //状态码
                            IapApiException iapApiException = (IapApiException) e;
                            int statusCode = iapApiException.getStatusCode();
                            Status status = iapApiException.getStatus();
                            ULLog.i(TAG, "支付失败：" + iapApiException.getStatusCode());
                            switch (statusCode) {
                                // Reports the failure first, then, if a resolution exists, opens
                                // it with request code 1002, the same code silentLogin uses for
                                // the sign-in screen.
                                case 60050:
                                case 60055:
                                    ULLog.i(TAG, "未登录或未同意支付协议");
                                    mPayCallback.payFailed(mPayParams, isStopDispatch);
                                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "not login or not agree to payment agreement");
                                    if (status.hasResolution()) {
                                        try {
                                            status.startResolutionForResult(activity, 1002);
                                        } catch (IntentSender.SendIntentException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    break;
                                // No payFailed here: getOrder(false) lists the owned purchases and
                                // delivers each one as a normal payment reported against
                                // mPayParams.
                                case 60051:
                                    ULLog.i(TAG, "商品已拥有");
                                    //商品已拥有时查询未发放的订单并发放
                                    getOrder(false, activity);
                                    break;
                                default:
                                    mPayCallback.payFailed(mPayParams, isStopDispatch);
                                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "statusCode=" + iapApiException.getStatusCode());
                                    break;
                            }
                        }
                    }
                });
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Environment check failed. Only an IapApiException dispatches an event, but
                // payFailed below runs for every exception type.
                if (e instanceof IapApiException) {
                    Status status = ((IapApiException) e).getStatus();
                    switch (status.getStatusCode()) {
                        case 60050:
                            // 用户未登录，不支持支付，引导用户进行登录
                            ULLog.e(TAG, "用户未登录,不支持支付");
                            ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "not login");
                            if (status.hasResolution()) {
                                try {
                                    status.startResolutionForResult(activity, 1002);
                                } catch (IntentSender.SendIntentException exp) {
                                    exp.printStackTrace();
                                }
                            }
                            break;
                        case 60054:
                            // 当前登录的华为账号所在的区域不支持IAP
                            ULLog.e(TAG, "账号区域不支持支付");
                            ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "账号区域不支持支付");
                            break;
                        default:
                            ULLog.e(TAG, "其它错误，状态码:" + status.getStatusCode());
                            ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "其它错误，状态码:" + status.getStatusCode());
                            break;
                    }
                }
                mPayCallback.payFailed(mPayParams, isStopDispatch);
            }
        });
    }

    /**
     * 创建支付请求对象
     *
     * @param produceId   商品ID
     * @param produceName 商品名称
     * @param proPrice    商品价格
     * @param isgame      1-游戏 其他-非游戏
     * @return
     */
    public PurchaseIntentWithPriceReq createPurchaseReq(String produceId, String produceName, String proPrice, String isgame) {
        // Builds a price-based request in CNY with fixed payload, price type and channel.
        // produceId receives the order number generated in payV4, which is why deliverProduct
        // finds the cache entry by productId. Catalog "X6" is used when isgame is "1", otherwise
        // "X5".
        PurchaseIntentWithPriceReq purchaseIntentReq = new PurchaseIntentWithPriceReq();
        purchaseIntentReq.setCurrency("CNY");
        purchaseIntentReq.setDeveloperPayload("payload");
        purchaseIntentReq.setPriceType(0);
        purchaseIntentReq.setSdkChannel("1");
        purchaseIntentReq.setProductName(produceName);
        purchaseIntentReq.setAmount(proPrice);
        purchaseIntentReq.setProductId(produceId);
        ULLog.i(TAG, "proName;" + produceName);
        ULLog.i(TAG, "proPrice:" + proPrice);
        if ("1".equals(isgame))
            purchaseIntentReq.setServiceCatalog("X6");
        else
            purchaseIntentReq.setServiceCatalog("X5");
        purchaseIntentReq.setCountry("CN");
        return purchaseIntentReq;
    }

    /**
     * 请求未发放商品订单信息
     *
     * @param isReIssue 是否是补发
     * @param activity
     */
    public void getOrder(final boolean isReIssue, final Activity activity) {
        // Lists owned, not yet consumed purchases of price type 0 and passes each data and
        // signature pair to deliverProduct in order. With isReIssue true, failures stay silent and
        // rewards go through the server call instead of the pay callback. The two lists are read
        // at the same index, so signature i belongs to data entry i.
        IapClient mClient = Iap.getIapClient(activity);
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(0);
        Task<OwnedPurchasesResult> task = mClient.obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                //obtain the order result data in result.
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    ULLog.i(TAG, "请求未发商品订单成功:" + result.getInAppPurchaseDataList().size());
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String inAppPurchaseDataSignature = result.getInAppSignature().get(i);
                        deliverProduct(activity, isReIssue, inAppPurchaseData, inAppPurchaseDataSignature);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ULLog.i(TAG, "请求未发放商品失败");
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                }
            }
        });
    }

    /**
     * @param inAppPurchaseData          支付凭证
     * @param inAppPurchaseDataSignature 验签所需的签名
     */
    private void deliverProduct(final Activity activity, final boolean isReIssue, final String inAppPurchaseData, final String inAppPurchaseDataSignature) {
        // Delivers one purchase record. It parses the record, requires purchaseState 0, finds the
        // cache entry whose requestId equals the productId, then verifies the signature. If the
        // token is already recorded, it only consumes. Otherwise it rewards, records the token,
        // then consumes. Because the token is recorded before consuming, a purchase left
        // unconsumed is found by isDelivered on the next getOrder and is not rewarded twice.
        final String purchaseToken;
        final String proId;
        InAppPurchaseData inAppPurchaseDataBean;
        try {
            inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
        } catch (JSONException e) {
            e.printStackTrace();
            if (!isReIssue) {
                mPayCallback.payFailed(mPayParams, isStopDispatch);
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "支付数据解析失败");
            }
            return;
        }
        int purchaseState = inAppPurchaseDataBean.getPurchaseState();
        if (purchaseState != 0) { //未购买
            if (!isReIssue) {
                mPayCallback.payFailed(mPayParams, isStopDispatch);
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "未购买");
            }
            return;
        } else {
            //已购买的商品
            purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
            proId = inAppPurchaseDataBean.getProductId();
            // Example: payV4 created requestId "R1" and sent it as the product id, so a record
            // with productId "R1" finds that entry. A purchase with no matching entry, e.g. after
            // the cache file was deleted, returns here without consuming.
            JsonObject paySingleInfo = ULHuaweiSdk.getInstance().getSinglePayCacheInfo(activity, proId);
            if (paySingleInfo == null) {
                if (!isReIssue) {
                    mPayCallback.payFailed(mPayParams, isStopDispatch);
                }
                return;
            }
            // payDataStr holds the full pay params saved by payV4; its payId and userData are what
            // the server call reports on reissue.
            JsonObject payInfoStr = paySingleInfo.get("payDataStr").asObject();
            ULLog.i(TAG, "支付数据：" + payInfoStr.toString());
            String payId = ULTool.GetJsonVal(payInfoStr, "payId", "");
            String userData = ULTool.GetJsonVal(payInfoStr, "userData", "");
            JsonObject payInfo = ULTool.GetJsonValObject(mPayCallback.getPayInfoObj(CHANNEL_PAY_INFO_OBJ_NAME), payId, null);
            // The price in hundredths divided by 100, used only in the account event; a missing
            // product entry gives 0.
            float proFloatPrice = Float.parseFloat(ULTool.GetJsonVal(payInfo, "price", "0")) / 100;

            if (CipherUtil.doCheck(inAppPurchaseData, inAppPurchaseDataSignature, payPublicKey)) {
                ULLog.i(TAG, "验签成功");
                // A recorded token means the reward was already granted; consuming removes the
                // purchase from later owned-purchase lists.
                if (isDelivered(activity, purchaseToken)) {
                    // 已发货则直接消耗商品
                    ULHuaweiSdk.getInstance().consumeOwnedPurchase(activity, purchaseToken);
                } else {
                    if (isReIssue) {
                        ULLog.i(TAG, "进行补单");
                        // 支付完成后对游戏服的补单处理
                        JsonObject reJsonObject = new JsonObject();
                        reJsonObject.add("userData", userData);
                        reJsonObject.add("payId", payId);
                        reJsonObject.add("code", 1);//1为支付成功，-1为支付失败
                        reJsonObject.add("msg", "补发成功");
                        ULLog.e(TAG, "补发成功");
                        NorroViaManager.JsonRpcCall("/c/prePayResult", reJsonObject);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "ULHuaweiSdk", "", String.valueOf(proFloatPrice), "success"));
                    } else {
                        ULLog.i(TAG, "直接发奖");
                        //支付成功发放新道具逻辑
                        mPayCallback.paySuccess(mPayParams, isStopDispatch);
                    }

                    //更新支付凭证状态
                    ULHuaweiSdk.getInstance().updatePayCacheStatus(activity, proId, purchaseToken);
                    ULLog.i(TAG, "更新状态后的数据," + ULHuaweiSdk.getInstance().readPayCacheInfo(activity).toString());
                    //发货成功则消耗商品
                    ULHuaweiSdk.getInstance().consumeOwnedPurchase(activity, purchaseToken);
                }
            } else {
                ULLog.i(TAG, "验签失败");
                // After a failed signature check nothing is recorded or consumed, so the purchase
                // stays owned and later getOrder calls return it again.
                if (isReIssue) {
                    JsonObject reJsonObject = new JsonObject();
                    reJsonObject.add("userData", userData);
                    reJsonObject.add("payId", payId);
                    reJsonObject.add("code", -1);
                    reJsonObject.add("msg", "补发失败");
                    ULLog.e(TAG, "补发失败");
                    NorroViaManager.JsonRpcCall("/c/prePayResult", reJsonObject);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "ULHuaweiSdk", "", String.valueOf(proFloatPrice), "success"));
                } else {
                    mPayCallback.payFailed(mPayParams, isStopDispatch);
                }
            }
        }
    }

    /**
     * 判断订单是否已发货
     */
    private boolean isDelivered(Activity activity, String myToken) {
        // Collects every recorded purchaseToken and tests membership. Entries without a token,
        // i.e. payments not yet delivered, are skipped. An empty or missing cache gives false.
        JsonArray payCacheArray = ULHuaweiSdk.getInstance().readPayCacheInfo(activity);
        List<String> payTokenList = new ArrayList<>();
        for (int i = 0; i < payCacheArray.size(); i++) {
            JsonObject payCache = payCacheArray.get(i).asObject();
            JsonValue token = payCache.get("purchaseToken");
            if (token != null) {
                payTokenList.add(token.asString());
            }
        }
        if (payTokenList.contains(myToken)) {
            return true;
        }
        return false;
    }

    /**
     * 处理支付结果
     */
    public void handlePayResult(final Activity activity, Intent data) {
        // Handles the cashier result sent with request code 4001. Codes 0 and 60051 both pass the
        // signed data to deliverProduct as a normal payment, 60000 reports a cancel, and any other
        // code reports a failure. A null intent reports payFailed without an event.
        String inAppPurchaseData = "", inAppDataSignature = "";
        if (data == null) {
            ULLog.i(TAG, "pay result is null");
            mPayCallback.payFailed(mPayParams, isStopDispatch);
            return;
        } else {
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
            ULLog.i(TAG, "Purchase Return Code:" + purchaseResultInfo.getReturnCode());
            switch (purchaseResultInfo.getReturnCode()) {
                case 60000:
                    ULLog.i(TAG, "支付取消");
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "支付取消");
                    mPayCallback.payCancel(mPayParams, isStopDispatch);
                    break;
                case 0:
                    ULLog.i(TAG, "支付成功");
                    inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                    inAppDataSignature = purchaseResultInfo.getInAppDataSignature();
                    deliverProduct(activity, false, inAppPurchaseData, inAppDataSignature);
                    break;
                case 60051:
                    ULLog.i(TAG, "商品已拥有，未发放");
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "商品已拥有");
                    inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                    inAppDataSignature = purchaseResultInfo.getInAppDataSignature();
                    deliverProduct(activity, false, inAppPurchaseData, inAppDataSignature);
                    break;
                default:
                    ULLog.i(TAG, "支付失败");
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenHuaweiPayCallBack", "支付失败");
                    mPayCallback.payFailed(mPayParams, isStopDispatch);
                    break;
            }
        }
    }

    /**
     * 创建消耗商品请求
     */
    private ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(String purchaseToken) {
        // The consumption request is keyed only by the purchase token; the developer challenge
        // string is fixed.
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        req.setDeveloperChallenge("testConsume");
        return req;
    }

    /**
     * 消耗商品
     *
     * @param activity
     * @param purchaseToken
     */
    public void consumeOwnedPurchase(Activity activity, String purchaseToken) {
        // Consumes asynchronously and only logs the result. A failed consume leaves the purchase
        // owned; a later getOrder returns it, and isDelivered then limits it to another consume
        // attempt.
        Iap.getIapClient(activity).consumeOwnedPurchase(createConsumeOwnedPurchaseReq(purchaseToken)).addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                ULLog.i(TAG, "consumeOwnedPurchase success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    ULLog.e(TAG, "consumeOwnedPurchase fail, IapApiException returnCode: " + returnCode);
                } else {
                    ULLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 退出游戏
     */
    public void exitGame() {
        // Does not exit directly; it dispatches the exit event with a null payload for the
        // listeners to act on.
        ULEventDispatcher.getInstance().dispatchEventWith("eventExitGameWithoutThird", null);
    }

    /**
     * 读取支付信息
     */
    public JsonArray readPayCacheInfo(Activity activity) {
        // Path: the app's external files dir "ULDownload/Huawei", then
        // "<appid>_huawei_pay_cache.txt"; updatePayCacheInfo must build the same path. A missing
        // file gives an empty array, so callers can append to it.
        String SDK_APP_ID_NAME = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_huawei_appid", "");
        String filePath = activity.getExternalFilesDir("ULDownload/Huawei") + "/" + SDK_APP_ID_NAME + "_huawei_pay_cache.txt";

        if (ULFile.isFileExist(filePath)) {
            String payInfo = ULFile.readFrom(filePath);
            return JsonArray.readFrom(payInfo);
        }
        ULLog.e(TAG, "支付缓存不存在！！！！");
        return new JsonArray();
    }

    /**
     * 更新支付缓存信息
     */
    public void updatePayCacheInfo(Activity activity, JsonArray payCacheArray) {
        // Overwrites the whole file with the array, so callers must pass the full array from
        // readPayCacheInfo, not only new entries.
        String SDK_APP_ID_NAME = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_huawei_appid", "");
        String filePath = SDK_APP_ID_NAME + "_huawei_pay_cache.txt";
        ULFile.writeTo(activity.getExternalFilesDir("ULDownload/Huawei") + "/" + filePath, payCacheArray.toString());
    }

    /**
     * 更新支付凭证状态
     */
    public void updatePayCacheStatus(Activity activity, String reqId, String purchaseToken) {
        // Sets purchaseToken on every entry whose requestId equals reqId, then writes the whole
        // array back. isDelivered later reads that token to skip a second reward.
        JsonArray payCacheArray = readPayCacheInfo(activity);
        ULLog.i(TAG, "updatePayCacheStatus:" + payCacheArray.toString());
        int size = payCacheArray.size();
        for (int i = 0; i < size; i++) {
            JsonObject payCache = payCacheArray.get(i).asObject();
            String requestId = payCache.get("requestId").asString();
            if (requestId.equals(reqId)) {
                payCache.set("purchaseToken", purchaseToken);
            }
        }
        updatePayCacheInfo(activity, payCacheArray);
    }

    /**
     * 获取单个支付缓存对象
     */
    public JsonObject getSinglePayCacheInfo(Activity activity, String proId) {
        // Scans linearly and returns the first entry whose requestId equals the given product id,
        // or null when none matches.
        ULLog.i(TAG, "productId:" + proId);
        JsonArray payCacheArray = readPayCacheInfo(activity);
        ULLog.i(TAG, "" + payCacheArray.toString());
        for (int i = 0; i < payCacheArray.size(); i++) {
            JsonObject payCache = payCacheArray.get(i).asObject();
            String requestId = payCache.get("requestId").asString();
            if (requestId.equals(proId)) {
                ULLog.i(TAG, "requestId:" + requestId);
                return payCache;
            }
        }
        return null;
    }

    public PayCallback getPayCallback() {
        return mPayCallback;
    }

    /**
     * Required before any payment path, which all call the callback without null checks.
     */
    public void setPayCallback(PayCallback payCallback) {
        this.mPayCallback = payCallback;
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Read only by loginOnGameStart, so it must be set before init to take effect at start-up.
     */
    public void setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }

    public boolean isLoginEnabled() {
        return loginEnabled;
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    /**
     * Checked in handleSignInResult when sign-in fails with 7021.
     */
    public void setForceCheckRealName(boolean forceCheckRealName) {
        this.forceCheckRealName = forceCheckRealName;
    }

    public boolean isForceCheckRealName() {
        return forceCheckRealName;
    }

    /**
     * Checked when the anti-addiction callback asks to exit.
     */
    public void setForceAntiAddiction(boolean forceAntiAddiction) {
        this.forceAntiAddiction = forceAntiAddiction;
    }

    public boolean isForceAntiAddiction() {
        return forceAntiAddiction;
    }
}

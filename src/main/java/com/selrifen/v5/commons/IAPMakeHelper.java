/*
 * Runs Google Play in-app purchases for a game session and reports each outcome to several back
 * ends. Call init first, then initBillingClient; makePayment or makePaymentWithConfig then checks
 * the network and the stored role and server, connects to billing and launches the purchase,
 * either directly or after a server config picks the product. Purchases that arrive through the
 * listener, or through queryPurchasesAsync, are consumed and logged. Only purchases from the
 * listener are then verified with the server. The server's answer drives the host callbacks, the
 * dialogs and cleanup of the local receipt store. The methods share mutable fields: packageID,
 * mSku and above all receiptInfo, which each receipt build overwrites and which later lookups by
 * order id read.
 */
package com.selrifen.v5.commons;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.R;
import com.selrifen.v5.database.LogReceipt;
import com.selrifen.v5.database.LogReceiptHelper;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.listener.OnMakePaymentListener;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.PackagesModel;
import com.selrifen.v5.model.ReceiptInfo;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IAPMakeHelper {
    private final String TAG = getClass().getSimpleName();

    /**
     * Activity used for every dialog and toast, for the network and preference helpers, and as the
     * host that launchBillingFlow needs.
     */
    Activity mContext;
    /**
     * Replaced wholesale by getPaymentConfig with the packages parsed from the server config; only
     * its first entry is used.
     */
    List<PackagesModel> packagesList = new LinkedList<>();
    private GamotaPreferencesHelper preferenceHelper;
    private NetworkOperator networkOperator;
    private EncryptedPreferences encryptedPreferences;
    LogReceiptHelper db;

    private BillingClient billingClient;

    /**
     * Rebuilt by every createInfoReceipt call. sendNoticeReceiptError and deleteReceiptLocal look
     * up the local store by this object's order id, so they act on whichever receipt was built
     * most recently.
     */
    private ReceiptInfo receiptInfo;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set by doMakePayment before the async billing connection; read later inside the connection
     * and config callbacks.
     */
    private String packageID;
    /**
     * Product id of the purchase in progress, set by purchaseItem and copied into every receipt
     * built afterwards.
     */
    private String mSku;

    private OnMakePaymentListener onMakePaymentListener;

    /**
     * Consulted at the top of both public payment entry points so that repeated taps do not start
     * overlapping flows.
     */
    private SpamClick spamClick = new SpamClick();

    /**
     * Must run before any other method, since every helper field it assigns starts out null. The
     * context given here is kept for the object's whole life.
     */
    public void init(Activity context) {
        this.mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        // Store that holds the user, role, server and login values read throughout this class.
        encryptedPreferences = new EncryptedPreferences.Builder(mContext).withEncryptionPassword("thisisverysecure").build();
        db = new LogReceiptHelper(mContext);
    }

    /**
     * Needs init to have set mContext. The listener field is assigned when the object is
     * constructed, so it is non-null here. It receives every result of launchBillingFlow.
     */
    public void initBillingClient() {
        billingClient = BillingClient
                .newBuilder(mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public void setOnMakePaymentListener(OnMakePaymentListener onMakePaymentListener) {
        this.onMakePaymentListener = onMakePaymentListener;
    }

    /**
     * Config variant: the server's payment config, filtered by packageID, decides which product id
     * is bought.
     */
    public void makePaymentWithConfig(final String packageID) {
        if (spamClick.isSpam()) return;
        doMakePayment(packageID, true);
    }

    /**
     * Direct variant: packageID is passed to purchaseItem unchanged as the Play product id.
     */
    public void makePayment(final String packageID) {
        if (spamClick.isSpam()) return;
        doMakePayment(packageID, false);
    }

    /**
     * Steps run in order: network check, click tracking, role check, then the billing connection.
     * A failed check shows a dialog and stops before any billing call.
     */
    private void doMakePayment(final String packageID, final boolean isConfig) {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, Util.getStringFromResource(mContext, R.string.com_gamota_network_error));
            return;
        }
        Tracking.getInstance().init(mContext).trackPackageClick();
        // "00000" is the default for a missing value, so a missing role id, role name, server id
        // or server name blocks the payment.
        String roleId = encryptedPreferences.getString("roleId", "00000");
        String roleName = encryptedPreferences.getString("roleName", "00000");
        String serverId = encryptedPreferences.getString("serverId", "00000");
        String serverName = encryptedPreferences.getString("serverName", "00000");
        if (roleId.equals("00000") || roleName.equals("00000") || serverId.equals("00000") || serverName.equals("00000")) {
            ErrorNotifier.showErrorDialog(mContext, Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_gp_no_set_role_message));
            return;
        }
        // Stored in a field because the billing callbacks read it later, after this method has
        // returned.
        this.packageID = packageID;
        startConnection(isConfig);
    }

    /**
     * For example, userName "abc" and userId "42" give "username:abc|userid:42"; when both are
     * missing the result is "username:|userid:".
     */
    private String getTarget() {
        return "username:" + encryptedPreferences.getString("userName", "") + "|userid:" + encryptedPreferences.getString("userId", "");
    }

    /**
     * Shows the formatted billing error in an alert dialog with a fixed title; nothing is sent to
     * a server.
     */
    private void GGBillingShowError(int responseCode, String managerName) {
        ScreenUtil.alertDialogView(mContext, "Thông báo", billingErrorMessage(responseCode, managerName));
    }

    /**
     * Same message as the dialog, but sent to the CRM together with a receipt built from the
     * purchase, which may be null.
     */
    private void doNoticeIAP(int responseCode, String managerName, Purchase purchase) {
        String errorMessage = billingErrorMessage(responseCode, managerName);
        noticeBilling(errorMessage, responseCode, purchase);
    }

    /**
     * Maps a billing response code to its constant name and adds the calling stage. Example: 7
     * from "ProductDetails" gives "[ProductDetails] Google Billing Error: ITEM_ALREADY_OWNED".
     * Code 0 (OK) and any unlisted code, such as 12, fall to the default text.
     */
    private String billingErrorMessage(int responseCode, String managerName) {
        String codeName = null;
        switch (responseCode) {
            case -2:
                codeName = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                codeName = "SERVICE_DISCONNECTED";
                break;
            case 1:
                codeName = "USER_CANCELED";
                break;
            case 2:
                codeName = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                codeName = "BILLING_UNAVAILABLE";
                break;
            case 4:
                codeName = "ITEM_UNAVAILABLE";
                break;
            case 5:
                codeName = "DEVELOPER_ERROR";
                break;
            case 6:
                codeName = "ERROR";
                break;
            case 7:
                codeName = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                codeName = "ITEM_NOT_OWNED";
                break;
            default:
                codeName = "SERVICE_TIMEOUT";
        }
        return "[" + managerName + "] Google Billing Error: " + codeName;
    }

    /**
     * Overwrites the shared receiptInfo. With a null purchase, the order id, receipt, token and
     * signature become empty strings and the app's own package name is used. A later lookup by
     * order id then searches for "".
     */
    private void createInfoReceipt(String message, int errorCode, Purchase purchase) {
        receiptInfo = new ReceiptInfo();
        receiptInfo.setApiKey(Util.getApiKey(encryptedPreferences, mContext));
        receiptInfo.setUserId(encryptedPreferences.getString("userId", ""));
        receiptInfo.setUserName(encryptedPreferences.getString("userName", ""));
        receiptInfo.setSku(mSku);
        receiptInfo.setTarget(getTarget());
        receiptInfo.setRoleId(encryptedPreferences.getString("roleId", "00000"));
        receiptInfo.setRoleName(encryptedPreferences.getString("roleName", "00000"));
        receiptInfo.setServerId(encryptedPreferences.getString("serverId", "00000"));
        receiptInfo.setServerName(encryptedPreferences.getString("serverName", "00000"));
        receiptInfo.setState(getStatePayment());
        if (purchase != null) {
            receiptInfo.setOrderId(purchase.getOrderId());
            receiptInfo.setReceipt(purchase.getOriginalJson());
            receiptInfo.setPackageName(purchase.getPackageName());
            receiptInfo.setPurchaseToken(purchase.getPurchaseToken());
            receiptInfo.setSignature(purchase.getSignature());
        } else {
            receiptInfo.setOrderId("");
            receiptInfo.setReceipt("");
            receiptInfo.setPackageName(mContext.getPackageName());
            receiptInfo.setPurchaseToken("");
            receiptInfo.setSignature("");
        }
        receiptInfo.setErrorCode(errorCode);
        receiptInfo.setMessage(message);
    }

    /**
     * Builds a receipt and sends its JSON to the CRM under the "sdk-iap-v3" type. On a success
     * reply the CRM callback also removes any matching local row.
     */
    private void noticeBilling(String message, int errorCode, Purchase purchase) {
        createInfoReceipt(message, errorCode, purchase);
        String json = new Gson().toJson(receiptInfo);
        logBillingToCRM("sdk-iap-v3", json);
    }

    /**
     * Sends the receipt JSON; both outcomes are ignored.
     */
    private void logBillingToTelegrBackup(String data) {
        networkOperator.IAPToTelegrBackup(data, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Receives the results of launchBillingFlow. A successful non-empty batch is handed to
     * handlePurchase as new purchases. A user cancel only shows a dialog. Every other failure is
     * both reported to the CRM and shown.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                if (purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, true);
                    }
                } else {
                    // Response is OK but the list is empty, so code 0 is reported;
                    // billingErrorMessage turns that into the SERVICE_TIMEOUT text.
                    doNoticeIAP(result.getResponseCode(), "PurchasesUpdated", null);
                    GGBillingShowError(result.getResponseCode(), "PurchasesUpdated");
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                GGBillingShowError(result.getResponseCode(), "PurchasesUpdated");
            } else {
                doNoticeIAP(result.getResponseCode(), "PurchasesUpdated", null);
                GGBillingShowError(result.getResponseCode(), "PurchasesUpdated");
            }
        }
    };

    /**
     * Opens its own connection and re-processes the in-app purchases Play still holds, passing
     * isUpdate false. Those purchases are consumed and logged but never verified with
     * confirmPayment. The setup result code is not checked before the query runs.
     */
    public void queryPurchasesAsync() {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                LogUtil.log("queryPurchasesAsync", list);
                                // An empty list leaves nothing to do; each purchase found is
                                // consumed again through handlePurchase.
                                if (list.size() > 0) {
                                    for (Purchase purchase : list) {
                                        handlePurchase(purchase, false);
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * After a successful setup it branches on isConfig: a server config lookup, or an immediate
     * product query for packageID. A failed setup only shows the error dialog.
     */
    private void startConnection(final boolean isConfig) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult ggBillingResult) {
                if (ggBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (isConfig) {
                        getPaymentConfig();
                    } else {
                        purchaseItem(packageID);
                    }
                } else {
                    GGBillingShowError(ggBillingResult.getResponseCode(), "BillingSetupFinished");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                ErrorNotifier.showErrorToast(mContext, "Google Billing Reconnect!");
                // Each disconnect shows a toast and starts a new connection with the same flag,
                // with no limit on retries.
                startConnection(isConfig);
            }
        });
    }

    /**
     * Consumes the purchase before the server has verified it. Logging runs whatever the consume
     * result is. Verification and error dialogs happen only for new purchases (isUpdate true);
     * refetched ones are logged silently.
     */
    private void handlePurchase(final Purchase purchase, final Boolean isUpdate) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            // Runs before the result code is checked, so a failed consume still writes the local,
            // CRM, backup and server logs.
            logBilling(purchase, isUpdate);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (isUpdate) {
                    // The purchase's original JSON and signature, the host's payment state and the
                    // user target are sent for server confirmation.
                    verifyBilling(getResponseData(purchase), purchase.getOrderId(), getSignature(purchase), getStatePayment(), getTarget());
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (isUpdate) {
                    GGBillingShowError(billingResult.getResponseCode(), "ConsumeResponse");
                }
            } else {
                if (isUpdate) {
                    doNoticeIAP(billingResult.getResponseCode(), "ConsumeResponse", purchase);
                    GGBillingShowError(billingResult.getResponseCode(), "ConsumeResponse");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Asks the host callback for its payment state, passing null. No callback, or a null state,
     * gives "".
     */
    private String getStatePayment() {
        GMOSDKCallback sdkCallback = SelriFen.getInstance().sdkCallback;
        String state = "";
        if (sdkCallback != null) {
            String pState = SelriFen.getInstance().sdkCallback.getPaymentState(null);
            state = pState != null ? pState : "";
            Log.e("PState", state + "|");
        }
        return state;
    }

    private String getResponseData(Purchase purchase) {
        return purchase.getOriginalJson();
    }

    private String getSignature(Purchase purchase) {
        return purchase.getSignature();
    }

    /**
     * Refetched purchases are confirmed with an empty state; new ones carry the host's current
     * payment state.
     */
    private void logBillingToServer(Purchase purchase, Boolean isUpdate) {
        if (isUpdate) {
            logReceiptConfirm(getResponseData(purchase), getStatePayment(), getTarget(), getSignature(purchase));
        } else {
            logReceiptConfirm(getResponseData(purchase), "", getTarget(), getSignature(purchase));
        }
    }

    /**
     * New purchases are tagged "GP_SUCCESS" and saved to the local store, not the CRM. Refetched
     * ones are tagged "FETCHING_PURCHASES" and sent to the CRM, not saved locally. Both kinds go
     * to the backup and the receipt confirm call. Error code 0 is stored here.
     */
    private void logBilling(Purchase purchase, Boolean isUpdate) {
        String msg = "FETCHING_PURCHASES";
        if (isUpdate) {
            msg = "GP_SUCCESS";
        }
        createInfoReceipt(msg, 0, purchase);
        String json = new Gson().toJson(receiptInfo);
        if (isUpdate) {
            logBillingToLocal(json, "create", receiptInfo.getOrderId());
        }
        if (!isUpdate) {
            logBillingToCRM("sdk-iap-v3", json);
        }
        logBillingToTelegrBackup(json);
        logBillingToServer(purchase, isUpdate);
    }

    /**
     * Writes the receipt JSON against its order id with the current timestamp. Only the type
     * "create" inserts; any other type updates an existing row.
     */
    private void logBillingToLocal(String data, String type, String orderId) {
        LogReceipt logReceipt = new LogReceipt();
        logReceipt.setOrderId(orderId);
        logReceipt.setReceipt(data);
        logReceipt.setTime(Integer.toString(Util.getTimeStamp()));
        if (type.equals("create")) {
//            create
            db.createLogReceipt(logReceipt);
        } else {
//            update
            db.updateLogReceipt(logReceipt);
        }
    }

    //network
    private void getPaymentConfig() {
        // Success means a reply with errorCode 0 and non-empty data. The data is decrypted with a
        // fixed key, then its packages are filtered by packageID and the first one is bought. A
        // non-zero errorCode, empty data, a missing "packages" key or an empty filtered list ends
        // the flow with no message.
        networkOperator.clientGetPaymentConfig(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject == null) {
                    ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                } else {
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 0) {
                            String data = jsonObject.getString("data");
                            if (!TextUtils.isEmpty(data)) {
                                String result = Util.getDecryptData("OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=", data);
                                if (preferenceHelper.isDebug()) {
                                    Log.e(TAG, "clientGetPaymentConfig|" + result);
                                }
                                JSONObject dataObj = new JSONObject(result);
                                if (dataObj.has("packages")) {
                                    // The filter uses the packageID stored by doMakePayment, so
                                    // that field must be set before this callback runs.
                                    packagesList = JsonUtil.parsePackages(dataObj, packageID);
                                    if (packagesList.size() > 0) {
                                        purchaseItem(packagesList.get(0).getPackageId());
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed decrypted payload reaches this branch as well, showing the
                        // same dialog as a null response.
                        e.printStackTrace();
                        ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_network_error));
            }
        });
    }

    /**
     * Records the product id before the query, so every receipt built from here on carries it. It
     * queries a single INAPP product and launches the Play purchase screen for the first detail
     * returned. The purchase result comes back through purchasesUpdatedListener, not to this
     * method.
     */
    private void purchaseItem(String skuItemId) {
        this.mSku = skuItemId;
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(mSku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An empty detail list means Play does not know this product id; only a toast
                    // is shown and no error is logged.
                    if (productDetailsList.size() > 0) {
                        ProductDetails productDetails = productDetailsList.get(0);
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        billingClient.launchBillingFlow(mContext, billingFlowParams);
                    } else {
                        Toast.makeText(mContext, "Package not found!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    GGBillingShowError(billingResult.getResponseCode(), "ProductDetails");
                }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Sends the receipt for confirmation logging; a success reply is only written to the log and a
     * failure is ignored.
     */
    private void logReceiptConfirm(String payload, String state, String target, String signature) {
        networkOperator.logReceiptConfirm(payload, state, target, signature, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                LogUtil.log("log_confirm", JsonUtil.getResponseData(response));
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }


    /**
     * Sends the purchase to the payment server and turns the reply into host callbacks and
     * dialogs. The codes shown to the user are: -1 offline, -3 JSON parse failure, -4 empty body,
     * -5 non-200 status, -6 request failure, and the server's own errorCode when it is non-zero.
     */
    private void verifyBilling(final String payload, final String orderId, final String signature, final String state, final String target) {
        if (onMakePaymentListener != null) {
            // Fires before the network check, so the host sees a confirm even when verification
            // ends in failure.
            onMakePaymentListener.onPaymentConfirm();
        }

        if (!Util.isNetworkConnected(mContext)) {
            sendNoticeReceiptError(-1, "NETWORK_ERROR");
            alertPayment("Đã có lỗi xảy ra! [Code = -1]", Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_gp));
        } else {
            networkOperator.confirmPayment(payload, signature, state, target, new CancelableCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JsonUtil.getResponseHTTPStatus(response, mFirebaseAnalytics, "sdk/google-receipt-confirm");
                    if (response.code() == 200) {
                        JSONObject jsonObject = JsonUtil.getResponseData(response);
                        if (jsonObject != null) {
                            try {
                                int errorCode = jsonObject.getInt("errorCode");
                                if (errorCode == 0) {
                                    String mMessage = jsonObject.getString("message");
                                    // The payload is the Play purchase JSON; its packageName,
                                    // productId, purchaseTime and purchaseState fields fill the
                                    // result for the host.
                                    JSONObject objData = new JSONObject(payload);
                                    GMOPaymentResult result = new GMOPaymentResult();
                                    result.setPackageName(objData.getString("packageName"));
                                    result.setProductId(objData.getString("productId"));
                                    result.setPurchaseTime(objData.getLong("purchaseTime"));
                                    result.setPurchaseState(objData.getInt("purchaseState"));

                                    // Purchase tracking fires only while the stored login flag is
                                    // true.
                                    boolean isLogin = encryptedPreferences.getBoolean("isLogin", false);
                                    if (isLogin) {
                                        Tracking.getInstance().init(mContext).trackAppPurchase();
                                    }

                                    if (SelriFen.getInstance().sdkCallback != null) {
                                        SelriFen.getInstance().sdkCallback.onPaymentSuccess(result, objData.getString("productId"));
                                        SelriFen.getInstance().sdkCallback.onClosePaymentView();
                                    }
                                    // Deletes by receiptInfo's order id. In the consume callback,
                                    // logBilling rebuilt receiptInfo from this purchase just
                                    // before this request was sent.
                                    deleteReceiptLocal();
                                    ScreenUtil.alertDialogView(mContext, "Thông báo", "Chúc mừng bạn nạp thành công: " + mMessage);
                                    if (onMakePaymentListener != null) {
                                        onMakePaymentListener.onPaymentCompleted();
                                    }
                                    // Adjust tracking runs only when the global config holds a
                                    // "payment_success" key, whose value is passed as the event
                                    // name.
                                    if (SelriFen.adjustConfigObj != null) {
                                        if (SelriFen.adjustConfigObj.has("payment_success")) {
                                            Tracking.getInstance().trackPaymentSuccess(SelriFen.adjustConfigObj.getString("payment_success"), objData.getString("productId"), objData.getString("packageName"), orderId);
                                        }
                                    }
                                } else {
                                    sendNoticeReceiptError(errorCode, jsonObject.getString("message"));
                                    alertPayment("Đã có lỗi xảy ra! [Code = " + errorCode + "]", jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Reports the HTTP status, 200 here, with PARSE_JSON_ERROR, while
                                // the dialog shows -3.
                                sendNoticeReceiptError(response.code(), "PARSE_JSON_ERROR");
                                alertPayment("Đã có lỗi xảy ra! [Code = -3]", Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_gp));
                            }
                        } else {
                            sendNoticeReceiptError(response.code(), "NO_RESPONSE");
                            alertPayment("Đã có lỗi xảy ra! [Code = -4]", Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_gp));
                        }
                    } else {
                        sendNoticeReceiptError(response.code(), "HTTP_ERROR");
                        alertPayment("Đã có lỗi xảy ra! [Code = -5]", Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_gp));
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    sendNoticeReceiptError(-6, "NETWORK_ERROR_EXCEPTION");
                    alertPayment("Đã có lỗi xảy ra! [Code = -6]", Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_gp));
                }
            });
        }
    }

    /**
     * With a null context neither the dialog nor onPaymentFailed runs.
     */
    private void alertPayment(String title, String message) {
        if (mContext != null) {
            ScreenUtil.alertDialogView(mContext, title, message);
            if (onMakePaymentListener != null) {
                onMakePaymentListener.onPaymentFailed();
            }
        }
    }

    /**
     * Acts only when a local row exists for receiptInfo's order id and the stored order id is
     * non-empty. The stored receipt JSON gets the new error code and message, is written back, and
     * is sent to the CRM. A CRM success then deletes the row. Only new purchases create such rows,
     * so refetched purchases are skipped.
     */
    private void sendNoticeReceiptError(int errorCode, String errorMessage) {
        if (db.isExistsReceiptLocal(receiptInfo.getOrderId())) {
            if (!db.getLogReceipt(receiptInfo.getOrderId()).getOrderId().isEmpty()) {
                String data = db.getLogReceipt(receiptInfo.getOrderId()).getReceipt();
                Gson gson = new Gson();
                ReceiptInfo info = gson.fromJson(data, ReceiptInfo.class);
                info.setErrorCode(errorCode);
                info.setMessage(errorMessage);
                String json = gson.toJson(info);
                logBillingToLocal(json, "update", receiptInfo.getOrderId());
                // Only the order id is logged; the receipt holds the api key and purchase token
                Log.e("iap_local_save", receiptInfo.getOrderId());
                logBillingToCRM("sdk-iap-v3", json);
            }
        }
    }

    /**
     * Sends typed JSON to the CRM. An errorCode 0 reply deletes the local row for the current
     * receiptInfo; any other reply or a failure keeps it.
     */
    private void logBillingToCRM(String type, String data) {
        networkOperator.logBillingToCRM(type, data, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 0) {
                            deleteReceiptLocal();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Looks up the row by receiptInfo's order id and deletes it only when the stored order id is
     * non-empty. If no row exists, nothing happens.
     */
    private void deleteReceiptLocal() {
        if (db.isExistsReceiptLocal(receiptInfo.getOrderId())) {
            String localOrderId = db.getLogReceipt(receiptInfo.getOrderId()).getOrderId();
            if (!localOrderId.isEmpty()) {
                Log.e("iap_local", localOrderId);
                db.deleteOrderId(receiptInfo.getOrderId());
            }
        }
    }
}

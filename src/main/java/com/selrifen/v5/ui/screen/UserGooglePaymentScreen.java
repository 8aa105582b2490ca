/*
 * Shows the purchasable packages for the package ID passed in through NewInstance and starts a
 * purchase when the user taps one. NewInstance stores the ID in the fragment arguments and
 * onCreate reads it back. initVariables must run before onCreateView, because the view setup reads
 * the login state from the encrypted preferences and uses the network operator to request the
 * payment config. The config response is decrypted and parsed together with the package ID into
 * packagesList, which feeds both the grid adapter and the tap handler. While registered on the
 * event bus, the fragment finishes its host activity when it receives logout or close-loading
 * events.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.adapter.PackagesGridAdapter;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.IAPMakeHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.SpamClick;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.model.PackagesModel;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Its own onClick does nothing; the close and update-info buttons and the grid each get a separate
 * anonymous listener.
 */
public class UserGooglePaymentScreen extends BaseFragment implements View.OnClickListener {
    /**
     * Stays null until a config response with a "packages" key is parsed; the grid tap handler
     * indexes it by position, so it must be the same list the adapter was built from.
     */
    List<PackagesModel> packagesList;
    private final String TAG = getClass().getSimpleName();
    private GridView packagesItem;
    /**
     * Read from the arguments in onCreate and passed to JsonUtil.parsePackages when the config
     * arrives.
     */
    private String packageID;
    private IAPMakeHelper iapMakeHelper;
    private Button btnUpdateUserInfo;
    private ImageButton btnClose;
    private ProgressBar progressBar;
    /**
     * Shared by the update-info button so that rapid repeated taps open the user screens only
     * once.
     */
    private SpamClick spamClick = new SpamClick();


    /**
     * Creates the payment screen for the given package ID.
     */
    public static UserGooglePaymentScreen NewInstance(String packageID) {
        // The ID is stored under the key "packageID", the same key onCreate reads, so it is
        // restored if the system recreates the fragment.
        UserGooglePaymentScreen fragment = new UserGooglePaymentScreen();
        Bundle bundle = new Bundle();
        bundle.putString("packageID", packageID);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Picasso picasso;
    private EncryptedPreferences encryptedPreferences;
    private NetworkOperator networkOperator;
    private GamotaPreferencesHelper preferenceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through NewInstance; without arguments, getArguments()
        // returns null and this line throws.
        packageID = getArguments().getString("packageID");
    }


    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        picasso = Picasso.with(mContext);
        // Registration here pairs with the unregister in onDestroy; the two @Subscriber methods
        // only receive posts between those calls.
        EventBus.getDefault().register(this);
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        // The "isLogin" and "loginType" values read in onCreateView come from this instance.
        encryptedPreferences = new EncryptedPreferences.Builder(mContext)
                .withEncryptionPassword("thisisverysecure")
                .build();
        setLanguage(preferenceHelper.getLang());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_google_payment, container, false);
        ButterKnife.bind(this, mParent);
        packagesItem = ButterKnife.findById(mParent, R.id.packagesItem);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_button_close);
        progressBar = ButterKnife.findById(mParent, R.id.progressBar);
        btnUpdateUserInfo = ButterKnife.findById(mParent, R.id.com_gamota_button_update_info_user);
        // Tells the SDK callback that the payment view is closing, if a callback is set, and then
        // finishes the whole host activity rather than only this fragment.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SelriFen.getInstance().sdkCallback != null)
                    SelriFen.getInstance().sdkCallback.onClosePaymentView();
                getActivity().finish();
            }
        });
        btnUpdateUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that spamClick flags as repeated is dropped before any screen is opened.
                if (spamClick.isSpam())
                    return;
                // Nothing happens for a logged-out user; quick-login accounts get the forced
                // update-info screen, and every other login type gets the general user view.
                if (encryptedPreferences.getBoolean("isLogin", false)) {

                    String loginType = encryptedPreferences.getString("loginType", "");
                    if (loginType.equals("login_quick")) {
                        ScreenUtil.showForceUpdateUserInfo(mContext, true);
                    } else {
                        ScreenUtil.showUserView(mContext, 0, 0);
                    }
                }
            }
        });
        // The open-payment-view event is tracked only for logged-in users, because it needs the
        // login result built from stored credentials.
        if (encryptedPreferences.getBoolean("isLogin", false)) {
            GMOUserLoginResult loginResult = createLoginResult();
            Tracking.trackOpenPaymentView(mFirebaseAnalytics, loginResult);
        }

        // The config is requested each time the view is created, so recreating the view refetches
        // and rebuilds the grid.
        clientGetPaymentConfig();
        return mParent;
    }


    private void clientGetPaymentConfig() {
        // The progress bar is shown here and hidden at the start of both callbacks, so it clears
        // whether the request succeeds or fails.
        showDialog();
        networkOperator.clientGetPaymentConfig(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject object = JsonUtil.getResponseData(response);
                if (object != null) {
                    try {
                        // Only errorCode 0 continues; a nonzero code, empty data or a config
                        // without "packages" leaves the grid empty and shows no message.
                        int error = object.getInt("errorCode");
                        if (error == 0) {
                            String data = object.getString("data");
                            if (!TextUtils.isEmpty(data)) {
                                // The payment config payload arrives encrypted
                                data = Util.getDecryptData("OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=", data);
                                // The decrypted config is logged only when the preferences report
                                // debug mode.
                                if (preferenceHelper.isDebug()) {
                                    Log.e(TAG, "clientGetPaymentConfig|" + data);
                                }

                                JSONObject paymentConfig = new JSONObject(data);
                                if (paymentConfig.has("packages")) {
                                    packagesList = JsonUtil.parsePackages(paymentConfig, packageID);
                                    packagesItem.setAdapter(new PackagesGridAdapter(mContext, packagesList, picasso));
                                    packagesItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // The tapped position indexes packagesList, which
                                            // matches the adapter's order because both use the
                                            // same list.
                                            SelriFen.getInstance().makePaymentWithProductId(packagesList.get(position).getPackageId());
                                            // Package-click tracking needs the global config
                                            // object and its "package_click" key; a JSON error
                                            // there is printed and ignored, since the purchase has
                                            // already started.
                                            if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("package_click")) {
                                                try {
                                                    Tracking.getInstance().trackPackageClick(SelriFen.adjustConfigObj.getString("package_click"), packagesList.get(position).getPackageId(), packagesList.get(position).getAmount());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    // The screen-load event is sent once per successful parse, and
                                    // only when "payment_screen_load" is configured.
                                    if (SelriFen.adjustConfigObj != null && SelriFen.adjustConfigObj.has("payment_screen_load")) {
                                        try {
                                            Tracking.getInstance().trackPaymentScreenLoad(SelriFen.adjustConfigObj.getString("payment_screen_load"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                    }
                } else {
                    ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                dimissDialog();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_network_error));
            }
        });
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void loadData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the event bus would keep delivering events to a destroyed fragment whose
        // getActivity() may be null.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Despite the names, this method and dimissDialog only toggle the inline progress bar; no
     * dialog window is involved.
     */
    private void showDialog() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void dimissDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Receives the true posted under "EventLogout" when the user-info request returns 401, and
     * closes the payment activity only for a true value.
     */
    @Subscriber(tag = "EventLogout")
    private void onEventLogout(boolean logout) {
        if (logout) {
            getActivity().finish();
        }
    }

    /**
     * Finishes the activity whatever boolean arrives with the event.
     */
    @Subscriber(tag = "CloseLoadingFragment")
    private void onCloseLoadingFragment(boolean close) {
        getActivity().finish();
    }
}

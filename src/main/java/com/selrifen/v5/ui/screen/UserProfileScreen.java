/*
 * Shows and edits the profile of the logged-in user, reading the login state from the encrypted
 * preferences. initVariables prepares the preferences helper, a Custom Tabs intent, the network
 * operator and a non-cancelable progress dialog. onCreateView binds the views and shows or hides
 * the password field and the change-password button based on loginType and shouldUpdateInfo.
 * loadData then fetches the user info to fill the fields, cache the phone and broadcast the name
 * and avatar inside the app. The update button validates the fields and posts them; on success,
 * the stored login state is rewritten and the activity finishes. The change-password and
 * bind-phone pages open in a browser with a signed Base64 token built from the access token.
 */
package com.selrifen.v5.ui.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseFragment;
import com.google.android.material.textfield.TextInputLayout;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The progress bar shows while user info loads, and the modal progress dialog shows while an
 * update is in flight.
 */
public class UserProfileScreen extends BaseFragment implements View.OnClickListener {
    private Button btnUpdate;
    private EditText editUserName;
    private EditText editEmail;
    /**
     * A value of 1 makes the username editable whatever the login type; it is read once in
     * initVariables.
     */
    private int firstLogin;
    private Button btnChangePassword;
    private Button btnUpdatePhone;

    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    private CustomTabsIntent mCustomTabsIntent;
    private NetworkOperator networkOperator;
    private EditText editPassword;
    private View lineEditPassword;
    private TextInputLayout layoutPassword;
    /**
     * Read in onCreateView; "login_quick" shows the password field, requires it on update and
     * unlocks the username while no email is set.
     */
    private String loginType;
    private ProgressDialog progressDialog;
    private GamotaPreferencesHelper preferenceHelper;
    private long mLastClickTime = 0;
    private ProgressBar progressBar;
    /**
     * True when the stored shouldUpdateInfo flag is set, which is also the case where the
     * change-password button is hidden.
     */
    private boolean requireUpdatePassword;



    @Override
    public void initVariables() {
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        // Changes that updateUserInfo writes to firstLogin are not seen here until initVariables
        // runs again.
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        // The Custom Tabs intent hides the URL bar while scrolling, uses the blue toolbar colour
        // and omits the page title.
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(mContext, R.color.blue))
                .setShowTitle(false)
                .build();

        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        // Back presses cannot dismiss the dialog, so it stays up until a request callback calls
        // dimissDialog.
        progressDialog.setCancelable(false);
    }

    @Override
    public void loadData() {
        // getUserInfo touches progressBar and the edit fields, so loadData has to run after
        // onCreateView has bound them.
        getUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_profile, container, false);
        ButterKnife.bind(this, mParent);
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_editUserName);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_edit_password);
        lineEditPassword = ButterKnife.findById(mParent, R.id.com_gamota_line_edit_password);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_editEmail);
        btnUpdate = ButterKnife.findById(mParent, R.id.com_gamota_btn_update);
        btnChangePassword = ButterKnife.findById(mParent, R.id.com_gamota_button_change_password);
        btnUpdatePhone = ButterKnife.findById(mParent, R.id.com_gamota_button_update_phone);
        layoutPassword = ButterKnife.findById(mParent, R.id.com_gamota_layout_password);
        progressBar = ButterKnife.findById(mParent, R.id.com_gamota_progress_bar);
        loginType = encryptedPreferences.getString("loginType", "");
        // All three password views are hidden first and then shown again only for quick login, so
        // every other login type never sees them.
        editPassword.setVisibility(View.GONE);
        lineEditPassword.setVisibility(View.GONE);
        layoutPassword.setVisibility(View.GONE);
        if (loginType.equals("login_quick")) {
            editPassword.setVisibility(View.VISIBLE);
            lineEditPassword.setVisibility(View.VISIBLE);
            layoutPassword.setVisibility(View.VISIBLE);
        }
        btnUpdate.setOnClickListener(this);
        // When shouldUpdateInfo is set, the change-password button is hidden and gets no listener.
        if (encryptedPreferences.getBoolean("shouldUpdateInfo", false)) {
            requireUpdatePassword = true;
            btnChangePassword.setVisibility(View.GONE);
        } else {
            btnChangePassword.setVisibility(View.VISIBLE);
            requireUpdatePassword = false;
            btnChangePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doChangePassword();
                }
            });
        }
        btnUpdatePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdatePhone();
            }
        });
        setLanguage(preferenceHelper.getLang());
        return mParent;
    }

    private void doUpdatePhone() {
        // A logged-out user's tap does nothing; when logged in, the bind-phone page opens with a
        // token from generateLinkToken.
        if (encryptedPreferences.getBoolean("isLogin", false)) {
            String updatePhone = "https://api.sdk-vendor.example/sdk/users/bind-phone?token=" + generateLinkToken();
            doShowBrowser(updatePhone, Util.getStringFromResource(mContext, R.string.com_gamota_about_update_phone));

        }

    }

    private void doChangePassword() {
        // generateLinkToken returns "" on a JSON error, which leaves the token parameter
        // empty.
        String changePassword = "https://api.sdk-vendor.example/sdk/users/change-password?token=" + generateLinkToken();
        // Unlike doUpdatePhone, this method does not check the login flag before building the URL.
        doShowBrowser(changePassword, Util.getStringFromResource(mContext, R.string.com_gamota_change_pass));
    }


    private void getUserInfo() {
        // The bar is hidden after the try block in onSuccess and in onFailure, so it clears on
        // every outcome, including a JSON error.
        progressBar.setVisibility(View.VISIBLE);
        networkOperator.getUserInfo(encryptedPreferences.getString("accessToken", ""),
                new CancelableCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        JSONObject object = JsonUtil.getResponseData(response);
                        if (object != null) {
                            try {
                                // Code 0 fills the form, 401 triggers logout, and any other code
                                // leaves the fields as they were.
                                int error = object.getInt("error_code");
                                if (error == 0) {
                                    JSONObject objectData = object.getJSONObject("data");

                                    String email = objectData.getString("email");
                                    // Once an email exists it is locked and the update button is
                                    // hidden, since updating always requires an email.
                                    if (!TextUtils.isEmpty(email)) {
                                        editEmail.setEnabled(false);
                                        btnUpdate.setVisibility(View.GONE);
                                    } else {
                                        editEmail.setEnabled(true);
                                        btnUpdate.setVisibility(View.VISIBLE);
                                    }
                                    // For example: firstLogin 1 makes the username editable; a
                                    // quick-login account with no email makes it editable, but one
                                    // with an email locks it; every other login type locks it.
                                    if (firstLogin == 1) {
                                        editUserName.setEnabled(true);
                                    } else if (loginType.equals("login_quick")) {
                                        if (!TextUtils.isEmpty(email)) {
                                            editUserName.setEnabled(false);
                                        } else {
                                            editUserName.setEnabled(true);
                                        }
                                    } else {
                                        editUserName.setEnabled(false);
                                    }

                                    // getString throws if "phone", "username", "fullname" or
                                    // "avatar" is missing, which skips the remaining steps through
                                    // the catch below.
                                    String phone = objectData.getString("phone");

                                    // The phone from the server replaces the cached value on every
                                    // successful load.
                                    encryptedPreferences.edit().putString("phone", phone).apply();
                                    editUserName.setText(objectData.getString("username"));
                                    editEmail.setText(email);
                                    sendBroadcastInfoUser(objectData.getString("username"), objectData.getString("fullname"), objectData.getString("avatar"));
                                } else if (error == 401) {
                                    // Besides the message, posting true under "EventLogout" makes
                                    // registered subscribers, such as the payment screen, finish
                                    // their activities.
                                    alertLogout();
                                    EventBus.getDefault().post(true, "EventLogout");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void sendBroadcastInfoUser(String username, String fullName, String avatar) {
        Intent intent = new Intent();
        intent.setAction("com.gamota.sdk.get.userinfo");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("username", username);
        intent.putExtra("fullname", fullName);
        intent.putExtra("avatar", avatar);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // For quick-login accounts, an empty password stops the update with an error toast; for
        // other types, pass stays null and no password is sent.
        if (v.getId() == R.id.com_gamota_btn_update) {
            String pass = null;
            if (loginType.equals("login_quick")) {
                if (TextUtils.isEmpty(editPassword.getText().toString())) {
                    showErrorWithMessage("Bạn phải cập nhật mật khẩu");
                    return;
                } else {
                    pass = editPassword.getText().toString();
                }
            }
            updateUserInfo(pass);
        }
    }


    private void updateUserInfo(String pass) {
        // The dialog is shown before validation, so each early return below has to dismiss it
        // again.
        showDialog();
        String email = editEmail.getText().toString();
        // phone is always empty here, so the phone key is never added to the request.
        String phone = "";
        JSONObject param = new JSONObject();
        try {
            if (!TextUtils.isEmpty(email))
                param.put("email", email);
            if (!TextUtils.isEmpty(phone))
                param.put("phone", phone);
            if (loginType.equals("login_quick") && pass != null) {
                param.put("password", pass);
            }

            // Username and email are checked after the optional keys are put; either one being
            // empty aborts without a network call.
            if (TextUtils.isEmpty(editUserName.getText().toString())) {
                dimissDialog();

                showErrorWithMessage("Tên đăng nhập không được để trống");
                return;
            }
            if (TextUtils.isEmpty(email)) {
                dimissDialog();
                showErrorWithMessage("Email không được để trống");
                return;
            }

            param.put("username", editUserName.getText().toString());
            updateUserInfo(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateUserInfo(JSONObject jsonObject) {
        // The body is sent as the JSON string built by the overload above, authorized by the
        // stored access token.
        networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""),
                jsonObject.toString(), null,
                new CancelableCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dimissDialog();
                        JSONObject obj = JsonUtil.getResponseData(response);
                        if (obj != null) {
                            try {
                                // The force-update counter is set to 5 for any parsed response,
                                // before success is checked.
                                preferenceHelper.setForceUpdateInfoQuickLogin(5);
                                int errorCode = obj.getInt("error_code");
                                boolean status = obj.getBoolean("status");
                                String message = obj.getString("message");
                                // The server message is toasted whether the update succeeded or
                                // not.
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                if (status && errorCode == 0) {
                                    if (loginType.equals("login_quick")) {
                                        // The quick-login credentials are saved before loginType
                                        // is switched below, because this check depends on the old
                                        // type.
                                        preferenceHelper.setQuickLoginUsername(editUserName.getText().toString());
                                        preferenceHelper.setQuickLoginPassword(editPassword.getText().toString());
                                    }

                                    // After this write, later screens treat the account as
                                    // "login_appota", no longer force an info update and show the
                                    // change-password button; firstLogin is also cleared.
                                    encryptedPreferences.edit().putBoolean("shouldUpdateInfo", false)
                                            .putInt("firstLogin", 0)
                                            .putString("loginType", "login_appota")
                                            .putString("userName", editUserName.getText().toString())
                                            .apply();

                                    getActivity().finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showErrorDefault();
                            }
                        } else {
                            showErrorDefault();
                        }

                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                        dimissDialog();
                        showErrorDefault();
                    }
                });
    }

    /**
     * Puts {"apiKey": accessToken}, adds a "sign" computed by Util.createSignSortAZ over the
     * sorted keys with a fixed key, and Base64-encodes the JSON without line breaks so it fits in
     * a URL query; it returns "" if a JSON step fails.
     */
    private String generateLinkToken() {
        JSONObject param = new JSONObject();
        try {
            GMOUserLoginResult userLoginResult = createLoginResult();
            param.put("apiKey", userLoginResult.getAccessToken());
            String sign = Util.createSignSortAZ(param, "N2U3MDkwZWFmNTI3NjQxMDA2NDc=");
            param.put("sign", sign);
            return Base64.encodeToString(param.toString().getBytes(), Base64.DEFAULT | Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void alertLogout() {
        showErrorWithMessage("Tài khoản này đã bị đăng xuất, vui lòng đăng nhập lại!");
    }

    /**
     * The fallback opens the URI with a plain ACTION_VIEW intent; if no app handles it, the
     * exception is printed and nothing opens.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    };

    private void showDialog() {
        // The isShowing checks make showDialog and dimissDialog safe to call repeatedly, such as a
        // dismiss after an early validation return.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dimissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorDefault() {
        // The generic error toast used for network failures, null responses and unparsable update
        // results.
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }
}

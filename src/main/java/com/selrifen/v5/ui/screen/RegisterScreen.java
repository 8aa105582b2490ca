/*
 * Fragment that lets a user create an account. It validates the form locally, sends the username,
 * password and email through NetworkOperator's register call, and on a successful reply logs in at
 * once, using the username the server returned and the password still in the field. A successful
 * login saves the user info to the encrypted preferences, posts a LoginSuccess event on the
 * EventBus and finishes the host activity. initVariables must run before any request, because it
 * creates the network operator and the shared progress dialog that showDialog and dimissDialog
 * toggle around each call.
 */
package com.selrifen.v5.ui.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterScreen extends BaseFragment {
    private static final String TAG = "RegisterScreen";
    private EditText editUserName,editPassword,editEmail,editConfirmPassword;
    private Button btnRegister,btnBack;
    private TextView tvPrivacy,tvSDKVersion;
    private NetworkOperator networkOperator;
    /**
     * Login type that loginSuccess saves with the user info; login sets it to the same value again
     * before each request.
     */
    private String loginType = "login_appota";
    /**
     * One dialog shared by the register and login requests; the show and dismiss helpers check its
     * state, so repeated calls have no effect.
     */
    private ProgressDialog progressDialog;
    private int firstLogin;

    public static RegisterScreen newInstance(){return new RegisterScreen();}

    @Override
    public void initVariables() {
        firstLogin = encryptedPreferences.getInt("firstLogin",0);
        // Shared instance from getInstance, set up with this fragment's context before register
        // and login use it.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        // Not cancelable, so back cannot close it while a request is in flight; only dimissDialog
        // closes it.
        progressDialog.setCancelable(false);
    }

    @Override
    public void loadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment attaches the returned root view itself.
        mParent = inflater.inflate(R.layout.com_gamota_fragment_register,container,false);
        ButterKnife.bind(this,mParent);
        editUserName = ButterKnife.findById(mParent,R.id.com_gamota_edit_username);
        editPassword = ButterKnife.findById(mParent,R.id.com_gamota_editPassword);
        editConfirmPassword = ButterKnife.findById(mParent,R.id.com_gamota_editConfirmPassword);
        editEmail = ButterKnife.findById(mParent,R.id.com_gamota_edit_email);
        btnRegister = ButterKnife.findById(mParent,R.id.com_gamota_btn_register);
        btnBack = ButterKnife.findById(mParent, R.id.com_gamota_button_back);
        tvPrivacy = ButterKnife.findById(mParent,R.id.com_gamota_privacy);
        tvSDKVersion = ButterKnife.findById(mParent, R.id.com_gamota_tv_sdkversion);
        btnBack.setOnClickListener(onClickListenerBack);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
        setLanguage(preferenceHelper.getLang());
        initTextPolicyAndTerm();
        // Shows the app label with the AppsFlyer and Facebook SDK versions, read at runtime from
        // those libraries.
        tvSDKVersion.setText("SelriFen 6.2.1 \nAF: " + AppsFlyerLib.getInstance().getSdkVersion() + " | FB: " + FacebookSdk.getSdkVersion());
        // Reports that the register screen was shown, once each time the view is created.
        Tracking.getInstance().init(mContext).trackRegisterShow();
        return mParent;
    }

    /**
     * Builds the agreement sentence so that only the terms range opens preferenceHelper's terms
     * URL in a browser view; the same range gets the privacy colour and an underline.
     */
    private void initTextPolicyAndTerm() {
        SpannableString span = new SpannableString("Tôi đã đọc và đồng ý với điều khoản sử dụng");
        // Characters 25..43 are the terms-of-use part, made clickable and underlined
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ScreenUtil.showBrowserView(mContext, preferenceHelper.getTerms(), "Privacy", true);
            }
        }, 25, 43, 0);
        span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.com_gamota_color_privacy)), 25, 43, 0);
        span.setSpan(new UnderlineSpan(), 25, 43, 0);

        // Without LinkMovementMethod the ClickableSpan gets no taps and the terms text cannot be
        // clicked.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(span, TextView.BufferType.SPANNABLE);
        tvPrivacy.setSelected(true);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, focusing that field and
     * showing its error; register runs only when every check passes. For example, username "abc"
     * fails the length check (3 < 6) before the password is examined. Email is not checked at all
     * and may be empty.
     */
    private void doRegister() {
        // One whitespace character anywhere in the password rejects it, such as "pass word" or a
        // trailing space.
        Pattern pattern = Pattern.compile("\\s");
        if(TextUtils.isEmpty(editUserName.getText().toString())) {
            // Making the field focusable in touch mode lets requestFocus move to it, so the error
            // popup appears on that field.
            editUserName.setFocusableInTouchMode(true);
            editUserName.requestFocus();
            editUserName.setError(mContext.getString(R.string.com_gamota_username_empty));
        }
        else if (editUserName.getText().toString().length()<6)
        {
            editUserName.setFocusableInTouchMode(true);
            editUserName.requestFocus();
            editUserName.setError(mContext.getString(R.string.username_characters));
        }
        else if(TextUtils.isEmpty(editPassword.getText().toString())) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.com_gamota_password_empty));
        }
        else if(pattern.matcher(editPassword.getText().toString()).find()){
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_contain_white_space));
        }
        else if(!editPassword.getText().toString().equals(editConfirmPassword.getText().toString()))
        {
            // Compared with exact string equality, so "abc" and "abc " do not match; the error
            // goes on the confirm field.
            editConfirmPassword.setFocusableInTouchMode(true);
            editConfirmPassword.requestFocus();
            editConfirmPassword.setError(mContext.getString(R.string.password_not_match));
        }
        else
            register();
    }

    /**
     * With no network, shows the default error toast and sends nothing. Otherwise it shows the
     * dialog, sends the three form values and handles the reply in a callback tagged with TAG.
     */
    private void register()
    {
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }
        showDialog();
        networkOperator.register(editUserName.getText().toString(), editPassword.getText().toString(),editEmail.getText().toString(), new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                // getResponseData can return null; the dialog is already closed at that point, and
                // nothing else is shown to the user.
                JSONObject body = JsonUtil.getResponseData(response);
                if (body != null) {
                    try {
                        boolean status = body.getBoolean("status");
                        int errCodeRegister = body.getInt("error_code");
                        // Success needs both status true and error_code 0. For example, status
                        // true with error_code 3 shows the server's message instead.
                        if(status && errCodeRegister==0)
                        {
                            Tracking.getInstance().init(mContext).trackSignUp();
                            // Uses the username from the reply, which may differ from the one
                            // typed, together with the password still in the form.
                            login(body.getString("username"),editPassword.getText().toString());
                        }else{
                            showErrorWithMessage(body.getString("message"));
                        }
                    }catch (Exception e)
                    {
                        // A missing key or a wrong type in the body lands here and shows the
                        // default error.
                        e.printStackTrace();
                        showErrorDefault();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                dimissDialog();
                error.printStackTrace();
                showErrorDefault();
            }
        });
    }

    /**
     * Handles the reply the same way as register. On success the user data comes from the "data"
     * object when present, or from the whole body otherwise, and goes to loginSuccess. When
     * offline, it shows a dialog with the no-network string instead of a toast.
     */
    private void login(final String username, final String password) {
        if(Util.isNetworkConnected(mContext)) {
            showDialog();
            loginType = "login_appota";
            networkOperator.login(username, password, new CancelableCallback<ResponseBody>() {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    dimissDialog();
                    JSONObject body = JsonUtil.getResponseData(response);
                    if (body != null) {
                        try {
                            boolean status = body.getBoolean("status");
                            int errCodeLogin = body.getInt("error_code");
                            if (status && errCodeLogin == 0) {
                                JSONObject jData;
                                // A body with "status" true, "error_code" 0 and a "data" object
                                // passes only that object; a body without "data" passes itself.
                                if (body.has("data")) {
                                    jData = body.getJSONObject("data");
                                } else {
                                    jData = body;
                                }
                                // loginSuccess can throw JSONException, which the catch below
                                // turns into the default error.
                                loginSuccess(jData);
                            } else {
                                showErrorWithMessage(body.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorDefault();
                        }
                    }

                }

                @Override
                public void onFailure(Throwable error) {
                    dimissDialog();
                    error.printStackTrace();
                    showErrorDefault();
                }
            });

        }else{
            ErrorNotifier.showErrorDialog(mContext,mContext.getString(R.string.no_network_connection));
        }
    }
    /**
     * Runs in order: saves the user info with loginType, posts a result built from the activity
     * and the encrypted preferences under the LoginSuccess tag, then finishes the host activity.
     */
    private void loginSuccess(JSONObject jData) throws JSONException {
        Util.saveUserInfoLoginSuccess(encryptedPreferences, loginType, jData, getActivity());
        EventBus.getDefault().post(Util.createLoginResult(getActivity(), encryptedPreferences), "LoginSuccess");
        getActivity().finish();
    }

    /**
     * Shows the dialog only when it is not already showing, so overlapping calls still leave a
     * single dialog.
     */
    private void showDialog() {
        if ((progressDialog != null) && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    private void dimissDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Fixed fallback text, used when offline, on transport failures and when a reply cannot be
     * parsed.
     */
    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }
    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    /**
     * Records the close event, then finishes the host activity without registering.
     */
    private View.OnClickListener onClickListenerBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Tracking.getInstance().init(mContext).trackRegisterClose();
            getActivity().finish();
        }
    };
}

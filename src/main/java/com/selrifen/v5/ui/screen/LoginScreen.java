/*
 * Login fragment offering four ways to sign in: account name and password, a quick device login,
 * Facebook, and Google. Each path sets loginType, shows the shared progress dialog, sends a
 * NetworkOperator request, and parses the JSON reply. On success it stores the user data, posts a
 * GMOUserLoginResult under the EventBus tag "LoginSuccess" and finishes the host activity. Errors
 * are shown as toasts and reported through Tracking. The Facebook and Google flows continue in
 * onActivityResult: Facebook results go through callbackManager, and Google results go through a
 * background token task before the backend call.
 */
package com.selrifen.v5.ui.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.libs.kayvannj.PermissionUtil;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own Facebook login callback (onSuccess, onCancel, onError), Google
 * connection-failure listener, and click listener for the four login buttons, so all of those
 * events land in this one class.
 */
public class LoginScreen extends BaseFragment implements FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    private static final String TAG = "GamotaSDK" + "_" + LoginScreen.class.getSimpleName();
    /**
     * Request code for the Google sign-in intent; onActivityResult checks it to hand the returned
     * intent to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 0;
    private long mLastClickTime = 0;

    private NetworkOperator networkOperator;
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google consent screen started from RetrieveTokenTask; a RESULT_OK with
     * this code makes onActivityResult run the token task again for googleAccountName.
     */
    private static final int REQ_SIGN_IN_REQUIRED = 55664;
    /**
     * Each login path overwrites this before sending its request, and loginSuccess and quickLogin
     * read it when the reply arrives. A second path started before the first reply comes back
     * therefore changes the type that gets saved. Only "login_appota" makes loginSuccess cache the
     * user name for prefill.
     */
    private String loginType = "login_appota";

    private GamotaPreferencesHelper preferenceHelper;

    private PermissionUtil.PermissionRequestObject mRequestObject;

    /**
     * Set by the Play Now button and cleared by the Login button. When an account login fails,
     * login() checks it and offers to reset the stored quick-login data instead of showing the
     * server message.
     */
    private boolean isQuickLogin = false;

    /** The Google account whose token is fetched, kept to fetch it again after consent. */
    private String googleAccountName;


    private EditText editUserName, editPassword;
    private TextView tvForgotPassword, tvPrivacy;
    private Button btnLogin, btnLoginFacebook, btnLoginGoogle, btnPlayNow, btnRegister;
    private ImageButton btnClose;
    private ImageView imgLog18;

    /**
     * Tracks the close, posts an empty string under "CloseLoginViewSuccess" so subscribers learn
     * the view was dismissed without a login, then finishes the host activity.
     */
    private View.OnClickListener onClickListenerClose = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Tracking.getInstance().init(mContext).trackLoginClose();
            EventBus.getDefault().post("", "CloseLoginViewSuccess");
            close();
        }
    };

    /**
     * Opens the registration screen through ScreenUtil and leaves this fragment in place.
     */
    private View.OnClickListener onClickListenerRegister = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ScreenUtil.showRegisterView(mContext);
        }
    };

    /**
     * Opens the forgot-password page in the in-app browser, using the URL held in preferences and
     * the Vietnamese title "Forgot password".
     */
    private View.OnClickListener forgotPasswordclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracking.getInstance().init(mContext).trackForgotPassword();
            ScreenUtil.showBrowserView(mContext, preferenceHelper.getSupportForgotPassword(), "Quên mật khẩu", true);
        }
    };

    /**
     * Creates the fragment with no arguments; all setup happens in initVariables and onCreateView.
     */
    public static LoginScreen newInstance() {
        LoginScreen fragment = new LoginScreen();
        return fragment;
    }

    @Override
    public void initVariables() {

        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(getActivity());
        // A non-cancelable ProgressDialog cannot be dismissed with the back button, so it stays up
        // until dimissDialog runs in a response callback.
        progressDialog.setCancelable(false);
        // The Facebook SDK is initialised before the CallbackManager is created and the callback
        // is registered.
        FacebookSdk.sdkInitialize(mContext);
        callbackManager = CallbackManager.Factory.create();
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);

        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login, container, false);
        ButterKnife.bind(this, mParent);
        // Registration lets onLoginSuccess receive every "LoginSuccess" post, including the ones
        // this fragment makes.
        EventBus.getDefault().register(this);
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_editLoginName);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_editPassword);
        btnLogin = ButterKnife.findById(mParent, R.id.com_gamota_btnLogin);
        btnLoginFacebook = ButterKnife.findById(mParent, R.id.com_gamota_btn_fb);
        btnLoginGoogle = ButterKnife.findById(mParent, R.id.com_gamota_btn_gg);
        btnPlayNow = ButterKnife.findById(mParent, R.id.com_gamota_btnPlay);
        tvForgotPassword = ButterKnife.findById(mParent, R.id.com_gamota_forgot_password);
        btnRegister = ButterKnife.findById(mParent, R.id.com_gamota_button_register);
        tvPrivacy = ButterKnife.findById(mParent, R.id.com_gamota_privacy);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);
        imgLog18 = ButterKnife.findById(mParent, R.id.com_gamota_logo18);
        btnClose.setOnClickListener(onClickListenerClose);

        // Builds the Google client before any click handler can reach signIn, which needs
        // mGoogleApiClient.
        initGoogleClient();

        // Tên đăng nhập lưu vào cache
        if (!TextUtils.isEmpty(preferenceHelper.getCacheLoginSessionUsername())) {
            // The cached name comes from loginSuccess after an earlier account login. The
            // Facebook, Google and Play Now buttons clear it.
            editUserName.setText(preferenceHelper.getCacheLoginSessionUsername());
        }

        btnLogin.setOnClickListener(this);
        btnLoginFacebook.setOnClickListener(this);
        btnLoginGoogle.setOnClickListener(this);
        btnPlayNow.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(forgotPasswordclickListener);
        btnRegister.setOnClickListener(onClickListenerRegister);

        setLanguage(preferenceHelper.getLang());
        // Builds the clickable terms-of-use text under the login form.
        initTextPolicyAndTerm();

        // Runs last so the preference flags decide which buttons end up visible.
        initLoginSocial();

        return mParent;
    }

    /**
     * Each social button and Play Now is made visible first and then hidden (GONE) when its
     * preference option is false. The 18+ logo starts hidden and is shown, with its image loaded
     * by Picasso, only when the logo status flag is set. Every view therefore ends in a definite
     * state whatever it was before.
     */
    private void initLoginSocial() {
        btnLoginFacebook.setVisibility(View.VISIBLE);
        if(!preferenceHelper.getOptionFacebook()){
            btnLoginFacebook.setVisibility(View.GONE);
        }

        btnLoginGoogle.setVisibility(View.VISIBLE);
        if(!preferenceHelper.getOptionGoogle()){
            btnLoginGoogle.setVisibility(View.GONE);
        }

        btnPlayNow.setVisibility(View.VISIBLE);
        if(!preferenceHelper.getOptionQuickLogin()){
            btnPlayNow.setVisibility(View.GONE);
        }

        imgLog18.setVisibility(View.GONE);
        if(preferenceHelper.get18LogoStatus()){
            imgLog18.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(preferenceHelper.get18LogoImage()).into(imgLog18);
        }
    }

    /**
     * Turns a fixed sentence into a SpannableString in which only the terms phrase is colored,
     * underlined and clickable. A tap on that phrase opens the terms URL from preferences in the
     * in-app browser.
     */
    private void initTextPolicyAndTerm(){
        String fullString = "Tôi đã đọc và đồng ý với điều khoản sử dụng";
        SpannableString ss = new SpannableString(fullString);
        ClickableSpan spannableClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {

                ScreenUtil.showBrowserView(mContext, preferenceHelper.getTerms(), "Privacy", true);

            }
        };
        // The color comes from the app's privacy color resource. Applying it together with the
        // underline makes the clickable range look like a link.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.com_gamota_color_privacy));
        // Span range covers the terms-of-use phrase
        ss.setSpan(spannableClick, 25, 43, 0);
        // The same start and end indices are used for all three spans, and they must be changed
        // together if the sentence text changes. SpannableString.setSpan throws
        // IndexOutOfBoundsException when the end is past the string length.
        ss.setSpan(foregroundColorSpan, 25, 43, 0);
        ss.setSpan(new UnderlineSpan(), 25, 43, 0);
        // Without LinkMovementMethod, a TextView does not pass taps to ClickableSpan, so the terms
        // link would not respond.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(ss, TextView.BufferType.SPANNABLE);
        tvPrivacy.setSelected(true);
    }

    /**
     * Uses the default sign-in options plus an email request. handleSignInResult needs that email
     * as the account name for the token request.
     */
    private void initGoogleClient(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void loadData() {

    }

    /**
     * Used for both typed credentials and stored quick-login credentials. A missing connection
     * posts the message under "LoginError" as well as showing it as a toast. Success needs both
     * status true and error_code 0. When getResponseData returns null, the dialog is dismissed and
     * nothing else is shown.
     */
    private void login(final String username, final String password) {

        if (!Util.isNetworkConnected(mContext)) {
            EventBus.getDefault().post("Bạn hãy kiểm tra lại kết nối mạng", "LoginError");
            showErrorWithMessage("Bạn hãy kiểm tra lại kết nối mạng");
            return;
        }

        showDialog();
        loginType = "login_appota";
        networkOperator.login(username, password, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JsonUtil.getResponseHTTPStatus(response, mFirebaseAnalytics, "game/login");
                JSONObject jsonResponse = JsonUtil.getResponseData(response);
                if (jsonResponse != null) {
                    try {
                        int error_code = jsonResponse.getInt("error_code");
                        if (jsonResponse.getBoolean("status")
                                && error_code == 0) {
                            JSONObject jsonData;
                            // Some replies wrap the user fields in a "data" object and some put
                            // them at the top level; both are passed on to loginSuccess.
                            if (jsonResponse.has("data")) {
                                jsonData = jsonResponse.getJSONObject("data");
                            } else {
                                jsonData = jsonResponse;
                            }
                            Tracking.getInstance().init(mContext).trackLoginSuccess("login_normal");
                            loginSuccess(jsonData);
                        } else {
                            // In quick-login mode a rejected login offers a reset. Its positive
                            // button deletes the stored device id, quick-login credentials and
                            // update flag, then calls quickLogin to obtain a new quick account.
                            if (isQuickLogin) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                preferenceHelper.clearGmoDeviceId();
                                                preferenceHelper.clearQuickLoginUsername();
                                                preferenceHelper.clearQuickLoginPassword();
                                                preferenceHelper.clearForceUpdateInfoQuickLogin();
                                                quickLogin();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(Util.getStringFromResource(mContext, R.string.v6_com_gamota_alert_quick_login))
                                        .setPositiveButton(Util.getStringFromResource(mContext, R.string.ok), dialogClickListener).show();

                            } else {
                                // getString throws JSONException when the reply has no "message".
                                // The catch below then shows the generic error instead.
                                showErrorWithMessage(jsonResponse.getString("message"));
                            }

                            // The API error is tracked only when a message exists, and only after
                            // the dialog or toast is already shown.
                            if (jsonResponse.has("message")) {
                                String message = jsonResponse.getString("message");
                                Tracking.trackAPIError(mFirebaseAnalytics, "game/login", error_code, message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDefault();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dimissDialog();
                t.printStackTrace();
                showErrorDefault();
            }
        });
    }

    /**
     * Saves the reply through Util into encryptedPreferences and then rebuilds the result from
     * those preferences, so the posted GMOUserLoginResult matches what was stored. Throws
     * JSONException to its caller, whose catch shows the generic error.
     */
    private void loginSuccess(JSONObject result) throws JSONException {
        Util.saveUserInfoLoginSuccess(encryptedPreferences, loginType, result, getActivity());
        GMOUserLoginResult userInfo = Util.createLoginResult(getActivity(), encryptedPreferences);
        EventBus.getDefault().post(userInfo, "LoginSuccess");
        // Lưu bộ nhớ cache để auto fill tên đăng nhập ở game
        if (loginType.equals("login_appota")) {
            preferenceHelper.setCacheLoginSessionUserID(encryptedPreferences.getString("userId", ""));
            preferenceHelper.setCacheLoginSessionUsername(encryptedPreferences.getString("userName", ""));
        }
        close();
    }

    /**
     * Requests a new quick-login account from the server. Without a network it only shows a toast
     * and does not post "LoginError" as login() does. It sets loginType to "login_quick" before
     * the request.
     */
    private void quickLogin() {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorToast(mContext, getString(R.string.no_network_connection));
            return;
        }
        showDialog();
        loginType = "login_quick";
        networkOperator.quickLogin(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JsonUtil.getResponseHTTPStatus(response, mFirebaseAnalytics, "game/quickLogin");
                JSONObject jsonResponse = JsonUtil.getResponseData(response);
                if (jsonResponse != null) {
                    try {
                        boolean isSuccess = jsonResponse.getBoolean("status");
                        int error_code = jsonResponse.getInt("error_code");
                        if (isSuccess && error_code == 0) {
                            // Here "data" is an array, and only its first element is used. An
                            // empty array makes the code show the server message instead.
                            JSONArray array = jsonResponse.getJSONArray("data");
                            if (array.length() > 0) {
                                JSONObject jsonObject = array.getJSONObject(0);
                                JSONObject jsonToken = jsonObject.getJSONObject("token");
                                // Writes the tokens, ids and flags straight into
                                // encryptedPreferences rather than going through
                                // Util.saveUserInfoLoginSuccess. "firstLogin" is read from the top
                                // level of the reply, not from the array element.
                                encryptedPreferences.edit()
                                        .putString("accessToken", jsonToken.getString("access_token"))
                                        .putString("verifyToken", jsonToken.getString("verify_token"))
                                        .putString("userId", jsonObject.getString("user_id"))
                                        .putString("userName", jsonObject.getString("username"))
                                        .putString("userEmail", jsonObject.getString("email"))
                                        .putString("loginType", loginType)
                                        .putBoolean("isLogin", true)
                                        .putBoolean("shouldUpdateInfo", jsonObject.getBoolean("require_update_password"))
                                        .putInt("firstLogin", jsonResponse.getInt("first_login"))
                                        .apply();
                                // Builds the posted result by hand from the same JSON fields just
                                // saved. Unlike loginSuccess, this path does not cache the user
                                // name for prefill.
                                GMOUserLoginResult loginResult = new GMOUserLoginResult();
                                loginResult.setUserName(jsonObject.getString("username"));
                                loginResult.setLoginType(loginType);
                                loginResult.setUserId(jsonObject.getString("user_id"));
                                loginResult.setEmail(jsonObject.getString("email"));
                                loginResult.setVerifyToken(jsonToken.getString("verify_token"));
                                loginResult.setAccessToken(jsonToken.getString("access_token"));
                                loginResult.setPackageName(mContext.getPackageName());

                                // Tracking login success
                                Tracking.getInstance().init(mContext).trackLoginSuccess("login_quick");

                                // Listener success
                                EventBus.getDefault().post(loginResult, "LoginSuccess");

                                // Close view
                                close();
                            } else {
                                showErrorWithMessage(jsonResponse.getString("message"));
                            }
                        } else {
                            if (jsonResponse.has("message")) {
                                String message = jsonResponse.getString("message");
                                Tracking.trackAPIError(mFirebaseAnalytics, "game/quickLogin", error_code, message);
                            }
                            showErrorWithMessage(jsonResponse.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDefault();
                    }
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
     * Asks Facebook for the public profile, email and friends read permissions. The outcome
     * returns through onActivityResult and callbackManager to onSuccess, onCancel or onError.
     */
    private void loginFacebook() {
        if (!Util.isNetworkConnected(mContext)) {
            showErrorWithMessage("Bạn hãy kiểm tra lại kết nối mạng");
            return;
        }
        loginType = "login_facebook";
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
    }

    /**
     * Sends the Facebook access token to the backend, which exchanges it for this service's own
     * login.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        String accessToken = loginResult.getAccessToken().getToken();
        loginToFacebook(accessToken);
    }

    /**
     * A cancelled Facebook login shows the same generic error toast as a failed one.
     */
    @Override
    public void onCancel() {
        this.showErrorDefault();
    }

    @Override
    public void onError(FacebookException e) {
        e.printStackTrace();
        this.showErrorDefault();
    }

    /**
     * Success here depends only on error_code being 0; the "status" field that login() also checks
     * is not read.
     */
    private void loginToFacebook(String token) {
        showDialog();
        networkOperator.loginFacebook(token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JsonUtil.getResponseHTTPStatus(response, mFirebaseAnalytics, "game/login_facebook");
                JSONObject jsonResponse = JsonUtil.getResponseData(response);
                if (jsonResponse != null) {
                    try {
                        int error_code = jsonResponse.getInt("error_code");
                        if (error_code == 0) {
                            JSONObject jsonData;
                            if (jsonResponse.has("data")) {
                                jsonData = jsonResponse.getJSONObject("data");
                            } else {
                                jsonData = jsonResponse;
                            }
                            Tracking.getInstance().init(mContext).trackLoginSuccess("login_facebook");
                            loginSuccess(jsonData);
                        } else {
                            if (jsonResponse.has("message")) {
                                String message = jsonResponse.getString("message");
                                Tracking.trackAPIError(mFirebaseAnalytics, "game/login_facebook", error_code, message);
                            }
                            showErrorWithMessage(jsonResponse.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDefault();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dimissDialog();
                t.printStackTrace();
                showErrorDefault();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {

            Log.e("dev_google" , "onActivityResult");
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == REQ_SIGN_IN_REQUIRED && resultCode == Activity.RESULT_OK) {
            new RetrieveTokenTask().execute(googleAccountName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Sets loginType before launching Google's account picker. The chosen account comes back
     * through onActivityResult with RC_SIGN_IN.
     */
    private void signIn() {
        loginType = "login_google";
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
        Log.e("dev_google" , "signIn");
    }

    /**
     * Only a successful result continues; a failed or cancelled sign-in returns without a toast.
     * The email is stored in googleAccountName so that the token can be fetched again after the
     * consent screen.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            Log.e("dev_google" , "handleSignInResult");
            GoogleSignInAccount acct = result.getSignInAccount();
            // Lấy email
            String email = acct.getEmail();
            googleAccountName = email;
            new RetrieveTokenTask().execute(email);
        }
    }

    /**
     * Fetches a Google OAuth token off the main thread, because GoogleAuthUtil.getToken blocks. It
     * returns null on any failure. consentRequested records whether a consent screen was started,
     * so onPostExecute can tell that case apart from other failures.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {
        private boolean consentRequested;

        @Override
        protected String doInBackground(String... params) {
            Log.e("dev_googLogle" , "doInBackground");
            String accountName = params[0];
            String scopes = "oauth2:profile email";
            String token = null;
            try {
                // The scope string asks for profile and email access; the token returned is the
                // one the backend's Google login accepts.
                token = GoogleAuthUtil.getToken(mContext, accountName, scopes);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (UserRecoverableAuthException e) {
                // The flag is set before the consent screen starts, so the null token returned
                // next does not produce an error toast.
                consentRequested = true;
                startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
            } catch (GoogleAuthException e) {
                Log.e(TAG, e.getMessage());
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            Log.e("dev_googLogle" , "onPostExecute");
            // No token: the consent screen's result fetches it again, any other failure is shown.
            if (token == null) {
                if (!consentRequested) showErrorDefault();
                return;
            }
            showDialog();
            networkOperator.loginGoogle(token, new CancelableCallback<ResponseBody>(TAG) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JsonUtil.getResponseHTTPStatus(response, mFirebaseAnalytics, "game/login_google");
                    JSONObject jsonResponse = JsonUtil.getResponseData(response);
                    Log.e("dev_googLogle" , "networkOperator.loginGoogle.onSuccess" );

                    if (jsonResponse != null) {
                        try {
                            int error_code = jsonResponse.getInt("error_code");
                            if (error_code == 0) {
                                // Đăng nhập thành công
                                JSONObject jsonData;
                                if (jsonResponse.has("data")) {
                                    jsonData = jsonResponse.getJSONObject("data");
                                } else {
                                    jsonData = jsonResponse;
                                }
                                Tracking.getInstance().init(mContext).trackLoginSuccess("login_google");
                                loginSuccess(jsonData);
                                Log.e("dev_googLogle" , "loginSuccess" );
                            } else {
                                if (jsonResponse.has("message")) {
                                    String message = jsonResponse.getString("message");
                                    Tracking.trackAPIError(mFirebaseAnalytics, "game/login_google", error_code, message);
                                }
                                showErrorWithMessage(jsonResponse.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorDefault();
                        }
                    }
                    // Unlike the other reply handlers, this one dismisses the dialog after parsing
                    // the reply, so it stays visible until loginSuccess or the error toast has
                    // run.
                    dimissDialog();
                }

                @Override
                public void onFailure(Throwable t) {
                    dimissDialog();
                    showErrorDefault();
                }
            });
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        showErrorDefault();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.com_gamota_btnLogin) {
            if (TextUtils.isEmpty(editUserName.getText().toString())) {
                ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(getContext(), R.string.email_empty));
                return;
            }

            if (TextUtils.isEmpty(editPassword.getText().toString())) {
                ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(getContext(), R.string.password_please_input));
                return;
            }
            isQuickLogin = false;
            login(editUserName.getText().toString(), editPassword.getText().toString());
        } else if (id == R.id.com_gamota_btn_fb) {
            preferenceHelper.clearCacheLoginSessionUsername();
            loginFacebook();
        } else if (id == R.id.com_gamota_btn_gg) {
            preferenceHelper.clearCacheLoginSessionUsername();
            signIn();
        } else if (id == R.id.com_gamota_btnPlay) {
            preferenceHelper.clearCacheLoginSessionUsername();
            isQuickLogin = true;
            // Reuse stored quick-login credentials if present, otherwise request new ones
            if(!TextUtils.isEmpty(preferenceHelper.getQuickLoginUsername()) && !TextUtils.isEmpty(preferenceHelper.getQuickLoginPassword())){
                // The stored password is Base64-encoded text, decoded here with the platform
                // default charset before it is sent. For example, "YWJj" decodes to "abc".
                byte[] data = Base64.decode(preferenceHelper.getQuickLoginPassword(), Base64.DEFAULT);
                String password = new String(data);
                login(preferenceHelper.getQuickLoginUsername(), password);
            }else {
                quickLogin();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the dialog only when it exists and is not already showing. Any exception from show,
     * such as one caused by a window that is no longer valid, is printed and swallowed.
     */
    private void showDialog() {
        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog only if it is showing, swallowing exceptions the same way showDialog
     * does, so response callbacks can call it at any time.
     */
    private void dimissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes the host activity only while the fragment is attached; getActivity() is null after
     * it detaches.
     */
    private void close() {
        try {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The generic Vietnamese message means "An error occurred, please try again".
     */
    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    /**
     * Event bus
     */

    @Subscriber(tag = "LoginSuccess")
    private void onLoginSuccess(GMOUserLoginResult gmoUserLoginResult) {
        // Any "LoginSuccess" post on the default bus finishes the host activity, including posts
        // from loginSuccess and quickLogin, which also call close themselves.
        close();
    }
}

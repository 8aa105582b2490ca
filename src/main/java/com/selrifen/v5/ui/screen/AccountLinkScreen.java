/*
 * Lets the signed-in user link the stored account to an email, Facebook or Google identity, or,
 * unless forced, skip and close. Facebook and Google both end with a social access token, which
 * linkAccount sends through NetworkOperator.linkSocial. A zero error_code, or an
 * AccountVerifySuccess event, ends in accountLinkSuccess, which closes the host activity. Google
 * takes three hops: the sign-in intent returns to onActivityResult, RetrieveTokenTask fetches the
 * token off the main thread, and a consent screen, if required, comes back through
 * onActivityResult to retry with the saved account name. Facebook's result reaches onSuccess
 * through the callbackManager that onActivityResult feeds.
 */
package com.selrifen.v5.ui.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.LogUtil;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.selrifen.v5.widget.CustomToast;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AccountLinkScreen extends BaseFragment implements FacebookCallback<LoginResult> {

	private String TAG = AccountLinkScreen.class.getSimpleName();
	private ProgressDialog progressDialog;
	private Button btnContinue;
	private Button btnLinkEmail;
	private Button btnLinkFacebook;
	private Button btnLinkGoogle;
	private EditText edtUsername;

	private NetworkOperator networkOperator;

	//Facebook variables
	private CallbackManager callbackManager;

	//Google variables
	private static final int RC_SIGN_IN = 0;
	/**
	 * Request codes for this fragment's startActivityForResult must fit in 16 bits, at most 65535;
	 * 55664 and RC_SIGN_IN's 0 both do. The two codes differ so onActivityResult can tell a Google
	 * sign-in result from a consent result.
	 */
	private static final int REQ_SIGN_IN_REQUIRED = 55664;
	private GoogleApiClient mGoogleApiClient;
	/** The Google account whose token is fetched, kept to fetch it again after consent. */
	private String googleAccountName;
	/**
	 * Read from the fragment arguments in onCreate. When true, onCreateView hides the Continue
	 * button, which removes the way to skip linking.
	 */
	private boolean isForceVerifyAccount;

	/**
	 * Stored login session, read in initVariables, that supplies the username shown and the access
	 * token for the email link page. Facebook's onSuccess has a parameter with the same name that
	 * hides this field.
	 */
	GMOUserLoginResult loginResult;

	/**
	 * Public no-argument constructor the platform needs to recreate the fragment; its arguments
	 * must still come from NewInstance.
	 */
	public AccountLinkScreen() {
	}

	@Override
	public void loadData() {
	}

	public static AccountLinkScreen NewInstance(boolean isForceVerifyAccount) {
		Bundle args = new Bundle();
		args.putBoolean("isForceVerifyAccount", isForceVerifyAccount);
		AccountLinkScreen fragment = new AccountLinkScreen();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments set by NewInstance; a fragment built with the bare constructor
		// has none, so getArguments() returns null here.
		isForceVerifyAccount = getArguments().getBoolean("isForceVerifyAccount");
	}

	@Override
	public void initVariables() {
		networkOperator  = NetworkOperator.getInstance().init(mContext);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);

		//Facebook variables
		FacebookSdk.sdkInitialize(mContext);
		// The SDK is initialised before the callback manager is created and this fragment
		// registered. Registration routes Facebook login results to onSuccess, onCancel and
		// onError once onActivityResult feeds the manager.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, this);
		loginResult = Util.createLoginResult(mContext, encryptedPreferences);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_gamota_fragment_accout_link_dialog, container, false);
		// Needed for the "AccountVerifySuccess" and "Logout" @Subscriber handlers below;
		// onDestroyView unregisters.
		EventBus.getDefault().register(this);

		// Builds mGoogleApiClient, which linkGoogle needs before any Google button click.
		initGoogleClient();

		btnContinue = ButterKnife.findById(mParent, R.id.com_gamota_button_continue);
		btnLinkEmail = ButterKnife.findById(mParent, R.id.com_gamota_button_account_link_email);
		btnLinkGoogle = ButterKnife.findById(mParent, R.id.com_gamota_button_account_link_google);
		btnLinkFacebook = ButterKnife.findById(mParent, R.id.com_gamota_button_account_link_facebook);

		edtUsername = ButterKnife.findById(mParent, R.id.com_gamota_edit_username);

		// Reads loginResult, so initVariables must have run before this point.
		edtUsername.setText(loginResult.getUserName());

		Tracking.getInstance().init(mContext).trackEvent("account_link_showview");

		if (isForceVerifyAccount) {
			btnContinue.setVisibility(View.GONE);
		}

			btnContinue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tracking.getInstance().init(mContext).trackEvent("click_continue_game");
					// Skips linking and closes the host activity without sending anything.
					getActivity().finish();
				}
			});

			btnLinkEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tracking.getInstance().init(mContext).trackEvent("account_link_email");
					// Email linking leaves the app: the browser page receives the session access
					// token, a quick_login type and the device language, and nothing here waits
					// for its outcome.
					ScreenUtil.doShowBrowser(mContext, "https://apisdk.example/profile/infor?access_token="
							+ loginResult.getAccessToken()
							+ "&type=quick_login&lang=" + Util.getDeviceLanguage(), "");
				}
			});

			btnLinkFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tracking.getInstance().init(mContext).trackEvent("account_link_facebook");
					linkFacebook();
				}
			});

			btnLinkGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Tracking.getInstance().init(mContext).trackEvent("account_link_google");
					linkGoogle();
				}
			});
		return mParent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	//Facebook Callback
	@Override
	public void onSuccess(LoginResult loginResult) {
		// Here loginResult is Facebook's result, not the field; its token is linked under the type
		// "facebook".
		String fbToken = loginResult.getAccessToken().getToken();
		linkAccount("facebook", fbToken);
	}

	//Facebook Callback
	@Override
	public void onCancel() {
	}

	/**
	 * Errors, like cancels, are dropped silently. No progress dialog is open yet, since
	 * linkAccount shows it only once a token exists.
	 */
	@Override
	public void onError(FacebookException error) {
	}

	private void showDialog() {
		// The state check makes a repeat call do nothing. Exceptions, such as a show on a window
		// that is gone, are swallowed so a late callback cannot crash the screen.
		try {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void dimissDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void linkAccount(String type, String token) {
		showDialog();

		networkOperator.linkSocial(type, token, new CancelableCallback<ResponseBody>() {
			@Override
			public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
				dimissDialog();
				JSONObject jsonObject = JsonUtil.getResponseData(response);

				LogUtil.log("linkAccount", jsonObject);
				// A null parsed body shows nothing. A zero error_code means the account is linked,
				// and any other code shows the server's message only when one is present. A
				// missing or non-integer error_code falls to the catch and shows the generic
				// error.
				if (jsonObject != null) {
					try {
						int error_code = jsonObject.getInt("error_code");
						if (error_code== 0) {
							accountLinkSuccess();
						} else {
							//Show error message
							if(jsonObject.has("message")) {
								ErrorNotifier.showErrorToast(mContext, jsonObject.getString("message"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(getContext(), R.string.com_gamota_error));
					}
				}
			}

			@Override
			public void onFailure(Throwable exception) {
				dimissDialog();
				exception.printStackTrace();
				ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(getContext(), R.string.com_gamota_error));
			}
		});
	}

	//Facebook and Google sign-in results
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
		// Every result goes to Facebook's callbackManager; RC_SIGN_IN is handled as a Google
		// sign-in, and an accepted REQ_SIGN_IN_REQUIRED consent fetches the token again.
		super.onActivityResult(requestCode, resultCode, intent);

		//Facebook callback
		callbackManager.onActivityResult(requestCode, resultCode, intent);

		//Google Callback
		if (requestCode == RC_SIGN_IN) {
			Log.e("devlog_google", "onActivityResult");
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

			handleSignInResult(result);
		} else if (requestCode == REQ_SIGN_IN_REQUIRED && resultCode == Activity.RESULT_OK) {
			// Only an accepted consent retries, using the name saved in handleSignInResult; a
			// declined consent ends the flow with no message.
			new RetrieveTokenTask().execute(googleAccountName);
		}
	}

	private void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			Log.e("devlog_google", "handleSignInResult");
			GoogleSignInAccount acct = result.getSignInAccount();

			// Saved before the fetch because the consent round trip starts a new task that needs
			// the same account name.
			googleAccountName = acct.getEmail();
			new RetrieveTokenTask().execute(acct.getEmail());
		}
	}

	private class RetrieveTokenTask extends AsyncTask<String, Void, String> {
		/**
		 * Set when getToken asks for consent, so onPostExecute stays quiet while the consent
		 * screen is up. Each fetch uses a new task, so the flag starts false.
		 */
		private boolean consentRequested;

		@Override
		protected String doInBackground(String... params) {
			Log.e("devlog_googLogle", "doInBackground");
			String accountName = params[0];
			// getToken takes an "oauth2:" prefix followed by space-separated scopes, here profile
			// and email.
			String scopes = "oauth2:profile email";
			String token = null;

			try {
				// A blocking network call, which is why it runs in doInBackground rather than on
				// the main thread.
				token = GoogleAuthUtil.getToken(mContext, accountName, scopes);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} catch (UserRecoverableAuthException e) {
				// UserRecoverableAuthException extends GoogleAuthException, so its catch must come
				// before the general one to be reached at all. The consent intent's result returns
				// as REQ_SIGN_IN_REQUIRED.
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

			Log.e("googleToken", "onPostExecute");

			// No token: the consent screen's result fetches it again, any other failure is shown.
			if (token == null) {
				if (!consentRequested) ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(getContext(), R.string.com_gamota_error));
				return;
			}
			// Runs on the main thread, so linkAccount can show its dialog directly.
			linkAccount("google", token);
		}
	}

	//Google Account linking
	private void linkGoogle() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	private void initGoogleClient() {
		// requestEmail makes acct.getEmail() non-null in handleSignInResult, and that email is the
		// account name getToken needs.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
	}

	//Facebook account Linking
	private void linkFacebook() {
		if (!Util.isNetworkConnected(mContext)) {
			ErrorNotifier.showErrorToast(mContext, Util.getStringFromResource(getContext(), R.string.no_network_connection));
			return;
		}

		// Passing the fragment makes the result land in this fragment's onActivityResult, which
		// feeds callbackManager.
		LoginManager.getInstance().logInWithReadPermissions(AccountLinkScreen.this, Arrays.asList("public_profile", "email"));
	}

	/**
	 * Verification finished elsewhere counts as a successful link; the boolean is not read.
	 */
	@Subscriber(tag = "AccountVerifySuccess")
	private void onAccountVerifySuccess(boolean isSuccess) {
		accountLinkSuccess();
	}

	@Subscriber(tag = "Logout")
	private void onLogout(boolean isSuccess) {
		getActivity().finish();
	}

	/**
	 * Shared end of the Facebook link, the Google link and the verify event: it tracks, shows a
	 * toast and finishes the host activity.
	 */
	private void accountLinkSuccess() {
		Tracking.getInstance().init(mContext).trackEvent("account_link_success");
		CustomToast.makeText(mContext, Util.getStringFromResource(getContext(), R.string.com_gamota_account_link_success), Toast.LENGTH_LONG).show();
		getActivity().finish();
	}
}

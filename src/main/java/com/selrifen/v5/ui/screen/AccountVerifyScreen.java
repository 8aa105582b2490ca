/*
 * Asks the signed-in user to verify the account, opening the profile page in a browser on OK and
 * closing the host activity on Cancel. When isForceVerifyAccount is true, Cancel is hidden. The
 * screen then waits on the event bus: AccountVerifySuccess tracks, shows a toast and closes, and
 * Logout just closes.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.selrifen.v5.widget.CustomToast;

public class AccountVerifyScreen extends BaseFragment {
	private Button btnCancel;
	private Button btnOK;

	private String TAG = AccountVerifyScreen.class.getSimpleName();
	private boolean isForceVerifyAccount;

	public AccountVerifyScreen() {

	}

	public static AccountVerifyScreen NewInstance(boolean isForceVerifyAccount) {
		Bundle args = new Bundle();
		args.putBoolean("isForceVerifyAccount", isForceVerifyAccount);
		AccountVerifyScreen fragment = new AccountVerifyScreen();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments from NewInstance; with the bare constructor getArguments() is null
		// and this line throws.
		isForceVerifyAccount = getArguments().getBoolean("isForceVerifyAccount");
	}

	@Override
	public void initVariables() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_gamota_fragment_accout_verify_dialog, container, false);
		EventBus.getDefault().register(this);

		btnOK = ButterKnife.findById(mParent, R.id.com_gamota_account_verify_ok);
		btnCancel = ButterKnife.findById(mParent, R.id.com_gamota_account_verify_cancel);

		Tracking.getInstance().init(mContext).trackEvent("account_verify_showview");

		if (isForceVerifyAccount) {
			btnCancel.setVisibility(View.GONE);
			// The cast needs OK's parent to be a LinearLayout. OK's margins are cleared because
			// the Cancel button beside it is gone.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnOK.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			btnOK.setLayoutParams(params);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tracking.getInstance().init(mContext).trackEvent("account_verify_start");
				// The login result is read from encryptedPreferences on each click, so the browser
				// gets the access token stored at that moment. Only that token and the device
				// language go into the request.
				GMOUserLoginResult loginResult = Util.createLoginResult(mContext, encryptedPreferences);
				ScreenUtil.doShowBrowser(mContext, "https://apisdk.example/profile/infor?access_token="
						+ loginResult.getAccessToken()
						+ "&lang=" + Util.getDeviceLanguage(), "");
			}
		});
		return mParent;
	}

	@Override
	public void loadData() {
	}

	/**
	 * Registered in onCreateView. The boolean argument is not read, and closing the activity ends
	 * the verify flow.
	 */
	@Subscriber(tag = "AccountVerifySuccess")
	private void onAccountVerifySuccess(boolean isSuccess) {
		Tracking.getInstance().init(mContext).trackEvent("account_verify_success");
		CustomToast.makeText(mContext, Util.getStringFromResource(getContext(), R.string.com_gamota_account_verify_success), Toast.LENGTH_LONG).show();
		getActivity().finish();
	}

	@Subscriber(tag = "Logout")
	private void onLogout(boolean isSuccess) {
		getActivity().finish();
	}
}

/*
 * Shows a native text popup built from the native object in the JSON argument: a title, body text,
 * optional OK and Cancel buttons and a target url. onCreateView parses the JSON once and keeps
 * alertID, btnOKData and urlAlertNativeData in fields that onClick reads later. OK opens the url
 * when one is set and closes the host activity unless actionType is "check-update"; Cancel always
 * closes it. Checking "do not show today" stores a hide flag and time stamp under alertID and
 * closes the activity.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupScreen extends BaseFragment implements View.OnClickListener {

	private String jsonStringData, actionType, urlAlertNativeData;
	private TextView tvAlertNativeContent;
	private Button dialogButtonOK, dialogButtonCancel, btnClose;
	private LinearLayout dialogButton;
	private ScrollView scrollView;
	private CheckBox checkBoxShowToday;
	private String alertID;
	/**
	 * Holds the "ok" value from the button object; it stays 0 when that key is absent.
	 */
	private int btnOKData;

	private GamotaPreferencesHelper preferenceHelper;

	private long mLastClickTime = 0;

	/**
	 * Data travels in the arguments Bundle so a recreated fragment gets it back under the same
	 * keys.
	 */
	public static PopupScreen NewInstance(String jsonStringData, String actionType) {
		PopupScreen fragment = new PopupScreen();
		Bundle bundle = new Bundle();
		bundle.putString("jsonStringData", jsonStringData);
		bundle.putString("actionType", actionType);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jsonStringData = getArguments().getString("jsonStringData");
		actionType = getArguments().getString("actionType");

		preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		mParent = inflater.inflate(R.layout.com_gamota_fragment_alert, container, false);
		ButterKnife.bind(this, mParent);

		tvAlertNativeContent = ButterKnife.findById(mParent, R.id.tvAlertNativeContent);
		dialogButtonOK = ButterKnife.findById(mParent, R.id.dialogButtonOK);
		dialogButtonCancel = ButterKnife.findById(mParent, R.id.dialogButtonCancel);
		dialogButton = ButterKnife.findById(mParent, R.id.dialogButton);
		scrollView = ButterKnife.findById(mParent, R.id.scrollView);
		btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
		btnClose.setOnClickListener(this);
		checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

		// Null or empty JSON skips all setup, leaving the views as inflated.
		if (!TextUtils.isEmpty(jsonStringData)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonStringData);

				if (jsonObject.has("alertID")) {
					alertID = jsonObject.getString("alertID");
				}

				// The box shows only when isNotShowToday is present and true; a missing key or
				// false hides it.
				if(jsonObject.has("isNotShowToday")){
					if(jsonObject.getBoolean("isNotShowToday")){
						checkBoxShowToday.setVisibility(View.VISIBLE);
					}else{
						checkBoxShowToday.setVisibility(View.GONE);
					}
				}else{
					checkBoxShowToday.setVisibility(View.GONE);
				}

				if (jsonObject.has("native")) {

					// A present key always yields a string here, so the emptiness test below is
					// the one that decides.
					String nativeData = jsonObject.getString("native");
					if (nativeData != null) {

						if(!TextUtils.isEmpty(nativeData)){
							Tracking.getInstance().init(mContext).trackPopupOpen("popup_native");

							tvAlertNativeContent.setVisibility(View.VISIBLE);
							dialogButton.setVisibility(View.VISIBLE);

							JSONObject dataAlertNative = new JSONObject(nativeData);
							// title, content and button must all exist; a missing one throws
							// JSONException and leaves the rest of the popup unset.
							String dataTitle = dataAlertNative.getString("title");
							String dataContent = dataAlertNative.getString("content");
							// The title is shown as the close button's text.
							btnClose.setText(dataTitle);
							tvAlertNativeContent.setText(dataContent);
							String dataButton = dataAlertNative.getString("button");

							if (!TextUtils.isEmpty(dataButton)) {
								JSONObject dataButtonJSObject = new JSONObject(dataButton);

								if (dataButtonJSObject.has("ok")) {
									// Only 1 shows the OK button; any other number hides it, and a
									// non-numeric value throws.
									btnOKData = dataButtonJSObject.getInt("ok");
									if(btnOKData == 1){
										dialogButtonOK.setVisibility(View.VISIBLE);
									}else{
										dialogButtonOK.setVisibility(View.GONE);
									}
								}else{
									dialogButtonOK.setVisibility(View.GONE);
								}

								if (dataButtonJSObject.has("cancel")) {
									// Same rule as ok: only 1 shows Cancel.
									int dataCancel = dataButtonJSObject.getInt("cancel");
									if(dataCancel == 1){
										dialogButtonCancel.setVisibility(View.VISIBLE);
									}else{
										dialogButtonCancel.setVisibility(View.GONE);
									}
								}else{
									dialogButtonCancel.setVisibility(View.GONE);
								}

								// The url is read only when button data exists; otherwise
								// urlAlertNativeData stays null, which onClick treats like empty.
								if(dataAlertNative.has("url")){
									urlAlertNativeData = dataAlertNative.getString("url");
								}else{
									urlAlertNativeData = "";
								}

								// OK and Cancel respond only when button data is present;
								// otherwise they have no click handler.
								dialogButtonOK.setOnClickListener(this);
								dialogButtonCancel.setOnClickListener(this);
							}

							// Checking the box stores the hide flag and the current time stamp
							// under alertID, then closes the activity; unchecking does nothing.
							checkBoxShowToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (isChecked) {

										//Lưu lại gamota prefs trạng thái không hiển thị hôm nay
										preferenceHelper.setIsNotShowToday(alertID, true);
										preferenceHelper.setTimeNotShowToday(alertID, Util.getTimeStamp());

										getActivity().finish();
									}
								}
							});
						}

					}
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Runs whether or not the JSON parsed.
		Util.setLanguage(getContext(), preferenceHelper.getLang());
		return mParent;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialogButtonOK){
			if(btnOKData == 1){
				//mở link
				if(!TextUtils.isEmpty(urlAlertNativeData)){
					Tracking.getInstance().init(mContext).trackPopupClick("popup_native");
					Util.openDefaultBrowser(getContext(), urlAlertNativeData);
				}

				// With actionType "check-update" OK never closes the activity; any other action
				// closes it, with or without a url.
				if(!actionType.equals("check-update")){
					getActivity().finish();
				}
			}else{

				if(!actionType.equals("check-update")){
					getActivity().finish();
				}
			}

		}else if (id == R.id.dialogButtonCancel){
			// Cancel logs the close event and always finishes, whatever actionType is.
			Tracking.getInstance().init(mContext).trackPopupClose("popup_native");
			getActivity().finish();
		}
	}



	@Override
	public void loadData() {
	}

	@Override
	public void initVariables() {

	}
}

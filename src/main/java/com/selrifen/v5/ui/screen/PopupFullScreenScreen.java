/*
 * Shows a full-screen popup whose content is a web page named by a url inside the JSON argument.
 * NewInstance packs three strings into the fragment arguments, onCreate reads them back and gets
 * the preferences helper, and onCreateView parses the JSON and sets up the web view, the close
 * button and the "do not show today" check box. alertID, read in onCreateView, is shared with the
 * web view callback and the check box listener, which both key preferences with it. The close
 * button and a checked box each finish the host activity.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.listener.WebviewCallback;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseWebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupFullScreenScreen extends BaseWebViewFragment implements View.OnClickListener {

	private String TAG = PopupFullScreenScreen.class.getSimpleName();

	private String jsonStringData, actionType, htmlData;
	private ScrollView scrollView;
	private ImageButton btnClose;
	private CheckBox checkBoxShowToday;
	private String alertID;

	private GamotaPreferencesHelper preferenceHelper;

	/**
	 * Data travels in the arguments Bundle so a recreated fragment gets it back; onCreate reads it
	 * under the same three keys.
	 */
	public static PopupFullScreenScreen NewInstance(String jsonStringData, String actionType, String htmlData) {
		PopupFullScreenScreen fragment = new PopupFullScreenScreen();
		Bundle bundle = new Bundle();
		bundle.putString("jsonStringData", jsonStringData);
		bundle.putString("actionType", actionType);
		bundle.putString("htmlData", htmlData);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jsonStringData = getArguments().getString("jsonStringData");
		actionType = getArguments().getString("actionType");
		htmlData = getArguments().getString("htmlData");

		preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// mParent, mWebView and mProgressBar are not declared here, so they come from the base
		// fragment, and they are assigned before initWebView runs below.
		mParent = inflater.inflate(R.layout.com_gamota_fragment_alert_fullscreen, container, false);
		ButterKnife.bind(this, mParent);
		mWebView = ButterKnife.findById(mParent, R.id.webView);
		mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
		btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
		scrollView = ButterKnife.findById(mParent, R.id.scrollView);
		checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

		btnClose.setOnClickListener(this);

		// "vi" gives the Vietnamese label; any other stored language gives the English one.
		if(preferenceHelper.getLang().equals("vi")){
			checkBoxShowToday.setText("Không hiển thị hôm nay");
		}else{
			checkBoxShowToday.setText("Do not show today");
		}

		// With null or empty JSON none of the setup below runs, so the web view stays unloaded and
		// the check box keeps its inflated state.
		if (!TextUtils.isEmpty(jsonStringData)) {
			try {

				JSONObject jsonObject = new JSONObject(jsonStringData);

				if(jsonObject.has("alertID")){
					alertID = jsonObject.getString("alertID");
				}

				// The box shows only when isNotShowToday is present and true; a missing key or
				// false hides it, and a non-boolean value throws JSONException.
				if(jsonObject.has("isNotShowToday")){
					if(jsonObject.getBoolean("isNotShowToday")){
						checkBoxShowToday.setVisibility(View.VISIBLE);
					}else{
						checkBoxShowToday.setVisibility(View.GONE);
					}
				}else{
					checkBoxShowToday.setVisibility(View.GONE);
				}

				if (jsonObject.has("fullscreen")) {

					// The fullscreen value is read as a string and parsed again, so it may be a
					// nested object or a JSON-encoded string.
					String fullscreenData = jsonObject.getString("fullscreen");

					if (!TextUtils.isEmpty(fullscreenData)) {
						JSONObject jsonFullscreen = new JSONObject(fullscreenData);

						// The web view loads this url, not the htmlData argument.
						String url = jsonFullscreen.getString("url");

						// Each fullscreen click the callback reports passes the preferences helper
						// and alertID to Util.setupClickLimit.
						initWebView(false, url, "fullscreen", new WebviewCallback() {
							@Override
							public void onClickFullscreen(Boolean isFileImage) {
								Util.setupClickLimit(preferenceHelper, alertID);
							}
						});

						// Reached only after a url was read; a missing url throws JSONException,
						// which skips the check box listener and the open event.
						setCheckBoxShowToday();
						Tracking.getInstance().init(mContext).trackPopupOpen("popup_fullscreen");

					}

				}

			} catch (JSONException e) {
				// A parse failure is only logged, and the view is returned with whatever was set
				// before the failure.
				e.printStackTrace();
			}
		}

		// Runs whether or not the JSON parsed.
		Util.setLanguage(getContext(), preferenceHelper.getLang());
		return mParent;
	}

	/**
	 * Checking the box stores the hide flag and the current time stamp under alertID, then closes
	 * the activity; unchecking does nothing.
	 */
	private void setCheckBoxShowToday() {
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.com_gamota_btnClose){
			Tracking.getInstance().init(mContext).trackPopupClose("popup_fullscreen");
			getActivity().finish();
		}
	}

	@Override
	public void loadData() {

	}

	@Override
	public void initVariables() {

	}

	@Override
	public String initTag() {
		return TAG;
	}
}

/*
 * Shows a popup web page described by a JSON string passed in the fragment arguments. onCreateView
 * finds the views, then parses the JSON for the alert id, the checkbox visibility, the page title
 * and URL, and the close-button setting, and hands the URL to the base class's initWebView.
 * Checking the "not show today" box saves a flag and a timestamp keyed by the alert id, and both
 * that and the close button finish the host activity.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.listener.WebviewCallback;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseWebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupWebviewScreen extends BaseWebViewFragment implements View.OnClickListener {

	private String TAG = PopupWebviewScreen.class.getSimpleName();
	private String jsonStringData;
	private String actionType;
	private ImageButton btnClose;
	private CheckBox checkBoxShowToday;
	private String alertID;

	@Override
	public String initTag() {
		return TAG;
	}

	public static PopupWebviewScreen NewInstance(String jsonStringData, String actionType) {
		Bundle bundle = new Bundle();
		bundle.putString("jsonStringData", jsonStringData);
		bundle.putString("actionType", actionType);
		PopupWebviewScreen screen = new PopupWebviewScreen();
		screen.setArguments(bundle);
		return screen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was created through NewInstance, since the arguments are read
		// without a null check.
		Bundle bundle = getArguments();
		jsonStringData = bundle.getString("jsonStringData");
		actionType = bundle.getString("actionType");
	}

	@Override
	public void initVariables() {

	}

	@Override
	public void loadData() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_gamota_fragment_alert_webview, container, false);
		ButterKnife.bind(this, mParent);

		// mWebView, mProgressBar and btnBack belong to the base class and must be set before
		// initWebView runs.
		mWebView = ButterKnife.findById(mParent, R.id.webView);
		mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
		btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
		btnBack = ButterKnife.findById(mParent, R.id.btnBack);

		btnClose.setOnClickListener(this);

		checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

		// With empty data nothing is parsed, so the checkbox and close button keep their layout
		// defaults and no open event is tracked.
		if (!TextUtils.isEmpty(jsonStringData)) {
			try {
				JSONObject object = new JSONObject(jsonStringData);

				if (object.has("alertID")) {
					alertID = object.getString("alertID");
				}
				if (object.has("isNotShowToday")) {
					boolean isNotShowToday = object.getBoolean("isNotShowToday");
					if (isNotShowToday) {
						checkBoxShowToday.setVisibility(View.VISIBLE);
					} else {
						checkBoxShowToday.setVisibility(View.GONE);
					}
				} else {
					checkBoxShowToday.setVisibility(View.GONE);
				}

				if (object.has("webview")) {
					String webview = object.getString("webview");
					if (!TextUtils.isEmpty(webview)) {
						JSONObject obj = new JSONObject(webview);
						// A missing title or url throws, which skips the web view, the checkbox
						// listener, tracking and the close-button setup.
						final String title = obj.getString("title");
						String url = obj.getString("url");
						// "normal" mode with a callback that ignores fullscreen requests.
						initWebView(false, url, "normal", new WebviewCallback() {
							@Override
							public void onClickFullscreen(Boolean allowFullscreen) {}
						});

						setCheckBoxShowToday();
						btnBack.setText(title);

						Tracking.getInstance().init(mContext).trackPopupOpen("popup_webview");

						if (obj.has("button")) {
							String button = obj.getString("button");
							if (!TextUtils.isEmpty(button)) {
								JSONObject objButton = new JSONObject(button);
								// Close is shown only when cancel equals 1; any other value or a
								// missing key hides it, and a missing or empty "button" leaves the
								// layout default.
								if (objButton.has("cancel")) {
									int cancel = objButton.getInt("cancel");
									if (cancel == 1) {
										btnClose.setVisibility(View.VISIBLE);
									} else {
										btnClose.setVisibility(View.GONE);
									}
								} else {
									btnClose.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Util.setLanguage(getContext(), preferenceHelper.getLang());
		return mParent;
	}

	private void setCheckBoxShowToday() {
		checkBoxShowToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking acts: the flag and timestamp are stored under alertID, which may
				// be null if the JSON had none, and the activity closes.
				if (isChecked) {
					preferenceHelper.setIsNotShowToday(alertID, true);
					preferenceHelper.setTimeNotShowToday(alertID, Util.getTimeStamp());
					getActivity().finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the close button is registered with this listener, so other ids are ignored.
		if (v.getId() == R.id.com_gamota_btnClose) {
			Tracking.getInstance().init(mContext).trackPopupClose("popup_webview");
			getActivity().finish();
		}
	}

}

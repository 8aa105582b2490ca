/*
 * Shows an image popup whose picture and tap action come from the image object of the JSON
 * argument. onCreateView parses the JSON, loads the picture into the banner with Picasso, and
 * wires the banner tap, the close button and the "do not show today" check box. alertID from the
 * JSON is shared by the tap handler and the check box listener, which key the click limit and the
 * hide-today preferences with it. A tap opens a link, starts the rating flow or posts the openType
 * on the event bus, then finishes the host activity.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.RatingReceiveGift;
import com.selrifen.v5.commons.SpamClick;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseWebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupImageScreen extends BaseWebViewFragment implements View.OnClickListener {

	private String TAG = PopupImageScreen.class.getSimpleName();

	private String jsonStringData, actionType;
	private ImageView banner;
	private ImageButton btnClose;
	private ProgressBar progressBar;
	private CheckBox checkBoxShowToday;
	private String alertID;

	private GamotaPreferencesHelper preferenceHelper;

	private long mLastClickTime = 0;
	/**
	 * One instance is kept for the fragment's life so successive banner taps are judged against
	 * each other by isSpam().
	 */
	private SpamClick mSpamClick = new SpamClick();

	public static PopupImageScreen NewInstance(String jsonStringData, String actionType) {
		PopupImageScreen fragment = new PopupImageScreen();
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

		mParent = inflater.inflate(R.layout.com_gamota_fragment_alert_image, container, false);
		ButterKnife.bind(this, mParent);

		banner = ButterKnife.findById(mParent, R.id.banner);
		btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
		btnClose.setOnClickListener(this);
		progressBar = ButterKnife.findById(mParent, R.id.progressBar);
		checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

		// The spinner is hidden only in Picasso's onSuccess, so it stays up if loading fails or no
		// image url is given.
		progressBar.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(jsonStringData)) {
			try {
				// Null or empty JSON skips all setup below, leaving the banner empty and without a
				// tap handler.
				JSONObject jsonObject = new JSONObject(jsonStringData);

				if(jsonObject.has("alertID")){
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

				if (jsonObject.has("image")) {

					// The image value is read as a string and parsed again, so it may be a nested
					// object or a JSON-encoded string.
					String alertImageData =  jsonObject.getString("image");

					if (!TextUtils.isEmpty(alertImageData)) {
						final JSONObject alertImageJSObject = new JSONObject(alertImageData);
						if (alertImageJSObject.has("url")) {
							// trim() makes a url of only spaces count as empty, which skips the
							// load, the tap handler and the open event.
							String imagePath = alertImageJSObject.getString("url").trim();

							if (!TextUtils.isEmpty(imagePath)) {

								Tracking.getInstance().init(mContext).trackPopupOpen("popup_image");

								// Picasso loads in the background and calls back on the main
								// thread, so touching progressBar in onSuccess is allowed.
								Picasso.with(getContext())
										.load(imagePath)
										.into(banner,
											new Callback() {
												@Override
												public void onSuccess() {
													progressBar.setVisibility(View.GONE);
												}
												@Override
												public void onError() {

												}
											});

								// set onclick image
								banner.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Taps that mSpamClick flags are dropped before the click
										// limit or tracking is touched.
										if (mSpamClick.isSpam()) return;
										Util.setupClickLimit(preferenceHelper, alertID);

										Tracking.getInstance().init(mContext).trackPopupClick("popup_image");

										try {
											// Without openType a tap is still counted and tracked,
											// but nothing opens and the popup stays.
											if (alertImageJSObject.has("openType")) {
												String openType = alertImageJSObject.getString("openType");

												// "link" opens openLink in the browser, "rate" hands
												// openLink to the rating helper, and any other value
												// is posted on the event bus under
												// ShowModuleFromPopup.
												if (openType.equals("link")) {
													String link = alertImageJSObject.getString("openLink");
													Util.openDefaultBrowser(getContext(), link);
												} else if (openType.equals("rate")) {
													String link = alertImageJSObject.getString("openLink");
													RatingReceiveGift.getInstance().init(mContext).receive(link);
												} else {
													EventBus.getDefault().post(openType, "ShowModuleFromPopup");
												}

												// Runs for every openType, unknown ones included, so
												// a handled tap always closes the popup.
												getActivity().finish();
											}
										} catch (JSONException e) {
											// A missing openLink throws before finish(), so the
											// popup then stays open.
											e.printStackTrace();
										}

									}
								});
							}
						}

						// Set whenever the image object is non-empty, even when it has no url.
						setCheckBoxShowToday();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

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
	public void onClick(final View v) {
		int id = v.getId();
		if (id == R.id.com_gamota_btnClose){
			Tracking.getInstance().init(mContext).trackPopupClose("popup_image");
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

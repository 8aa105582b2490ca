/*
 * Shows a popup carousel of banner slides built from a JSON string passed in the fragment
 * arguments. onCreate stores the arguments, onCreateView finds the views and registers for bus
 * events, and createSlide parses the JSON, fills slides and configures the ViewPager and page
 * indicator. Page-change callbacks call handleBanner, which unmasks the centred banner so a tap
 * opens its target, and masks the others so a tap moves the pager one step. The checkbox stores a
 * "not show today" flag keyed by alertId and closes the activity.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.selrifen.v5.R;
import com.selrifen.v5.adapter.SlideAdapter;
import com.selrifen.v5.commons.SpamClick;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.libs.indicator.CirclePageIndicator;
import com.selrifen.v5.model.SlideModel;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.selrifen.v5.widget.CarouselTransformer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupSlideScreen extends BaseFragment {

	ViewPager mPager;
	CirclePageIndicator indicator;
	ImageButton btnClose;
	private ProgressBar progressBar;
	private static final String ARG_JSON_STRING_DATA = "jsonStringData";
	private static final String ARG_ACTION_TYPE = "actionType";

	private String jsonStringData;
	private String actionType;
	private CheckBox checkBoxShowToday;
	private String alertId;
	private RelativeLayout layoutViewpager;
	/**
	 * Index of the page treated as centred; createSlide sets it to 0 or 1, and the indicator
	 * listener then keeps it in step with page selections.
	 */
	private int currentPage = 1;
	/**
	 * Stays false until the first onPageSelected; while false, each scroll callback re-applies
	 * handleBanner to currentPage.
	 */
	private boolean isSelectedBanner = false;

	/**
	 * Filled once by createSlide and read by the tap handler in handleBanner to find the tapped
	 * banner's open type and link.
	 */
	ArrayList<SlideModel> slides = new ArrayList<>();
	private SpamClick mSpamClick = new SpamClick();

	public PopupSlideScreen() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 */
	public static PopupSlideScreen newInstance(String jsonStringData, String actionType) {
		PopupSlideScreen fragment = new PopupSlideScreen();
		Bundle args = new Bundle();
		args.putString(ARG_JSON_STRING_DATA, jsonStringData);
		args.putString(ARG_ACTION_TYPE, actionType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			jsonStringData = getArguments().getString(ARG_JSON_STRING_DATA);
			actionType = getArguments().getString(ARG_ACTION_TYPE);
		}
	}

	@Override
	public void initVariables() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mParent = inflater.inflate(R.layout.com_gamota_fragment_popup_slide, container, false);
		ButterKnife.bind(this, mParent);
		// Registers this fragment so the @Subscriber method below receives the "LoadBannerSuccess"
		// event.
		EventBus.getDefault().register(this);
		mPager = ButterKnife.findById(mParent, R.id.com_gamota_pager);
		indicator = ButterKnife.findById(mParent, R.id.com_gamota_indicator);
		btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
		progressBar = ButterKnife.findById(mParent, R.id.com_gamota_progress_bar);
		layoutViewpager = ButterKnife.findById(mParent, R.id.com_gamota_layout_viewpager);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.getInstance().init(mContext).trackPopupClose("popup_slide");
				getActivity().finish();
			}
		});

		// Every view must be found before createSlide runs, because createSlide changes the
		// checkbox and pager directly.
		checkBoxShowToday = ButterKnife.findById(mParent, R.id.com_gamota_checkbox_show_today);

		createSlide();
		Util.setLanguage(getContext(), preferenceHelper.getLang());
		return mParent;
	}

	/**
	 * Hides the spinner whenever the tagged event arrives, whatever the boolean value is.
	 */
	@Subscriber(tag = "LoadBannerSuccess")
	private void onLoadBannerSuccess(boolean success) {
		progressBar.setVisibility(View.GONE);
	}

	private void createSlide() {
		try {
			JSONObject jsonObject = new JSONObject(jsonStringData);

			// If the key is absent, alertId stays null and is used as-is as the preference and
			// click-limit key.
			if (jsonObject.has("alertID")) {
				alertId = jsonObject.getString("alertID");
			}

			// The checkbox is visible only when the flag is present and true; it is hidden in
			// every other case.
			if (jsonObject.has("isNotShowToday")) {
				boolean isNotShowToday = jsonObject.getBoolean("isNotShowToday");
				if (isNotShowToday) {
					checkBoxShowToday.setVisibility(View.VISIBLE);
				} else {
					checkBoxShowToday.setVisibility(View.GONE);
				}
			} else {
				checkBoxShowToday.setVisibility(View.GONE);
			}

			// "slide" holds a JSON string that is parsed a second time; a missing "list" or a
			// banner without url, openLink or openType throws, which skips the adapter setup and
			// everything after it.
			if (jsonObject.has("slide")) {
				String slide = jsonObject.getString("slide");
				JSONObject objSlide = new JSONObject(slide);
				JSONArray dataArray = objSlide.getJSONArray("list");
				if (dataArray.length() > 0) {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject banner = dataArray.getJSONObject(i);
						SlideModel slideModel = new SlideModel();
						slideModel.setUrl(banner.getString("url"));
						slideModel.setOpenLink(banner.getString("openLink"));
						slideModel.setOpenType(banner.getString("openType"));
						slides.add(slideModel);
					}
					SlideAdapter slideAdapter = new SlideAdapter(getContext(), slides);
					mPager.setAdapter(slideAdapter);

					// The start page is 1 only for three or more banners, so with three the middle
					// one starts centred; with one or two banners it starts at 0.
					if (dataArray.length() > 2) {
						currentPage = 1;
					} else {
						currentPage = 0;
					}
					mPager.setCurrentItem(currentPage);
					mPager.setClipToPadding(false);
                    double width = getResources().getDisplayMetrics().widthPixels;
					double height = getResources().getDisplayMetrics().heightPixels
							- Util.convertDPToPixels(mContext,50);
					// Side padding leaves the centred page about 4:3 of the height minus 50dp,
					// e.g. width 1920, height 1080, 50dp = 150px gives (1920 − 1.333·930)/2 ≈
					// 340px each side.
					double widthPadding = (width - 1.3333333333 * height) / 2;
					mPager.setPadding((int)widthPadding, 0, (int)widthPadding, 0);
					mPager.setPageMargin(Util.convertDPToPixels(mContext,5));
					// Keeping every page attached lets the tag lookups in handleBanner find every
					// banner view, not just the neighbours.
					mPager.setOffscreenPageLimit(slides.size());
					mPager.setPageTransformer(false,new CarouselTransformer(getContext()));
					mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
							// setCurrentItem ran before this listener was added, so no
							// onPageSelected fires for the start page; the first scroll callbacks
							// apply the mask and click setup to it instead.
							if (!isSelectedBanner) {
								handleBanner(currentPage);
							}
						}

						@Override
						public void onPageSelected(int position) {
							isSelectedBanner = true;
							handleBanner(position);
						}

						@Override
						public void onPageScrollStateChanged(int state) {

						}
					});
					// The indicator is attached after the pager listener, and its own listener
					// copies each selected position into currentPage.
					indicator.setViewPager(mPager);
					indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageSelected(int position) {
							currentPage = position;
						}

						@Override
						public void onPageScrollStateChanged(int state) {

						}
					});
				}

				// These run whenever the "slide" key exists, even if its list is empty.
				setCheckBoxShowToday();
				Tracking.getInstance().init(mContext).trackPopupOpen("popup_slide");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the currentPage field, so the tap handler below uses the position
	 * passed in. Page views are looked up by the tags "viewParent" and "bannerMask" followed by
	 * the index, for indices 0 up to the pager's child count.
	 */
	private void handleBanner(final int currentPage) {
		for (int i = 0; i < mPager.getChildCount(); i++) {
			final int j=i;
			View childView = mPager.findViewWithTag("viewParent" + i);
			RelativeLayout bannerMask = mPager.findViewWithTag("bannerMask" + i);
			if (currentPage == i) {
				bannerMask.setVisibility(View.GONE);
				childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Repeated taps that SpamClick reports as spam are dropped before any
						// tracking or navigation.
						if (mSpamClick.isSpam()) {
							return;
						}
						if(slides.size() > 0) {
							Util.setupClickLimit(preferenceHelper,alertId);
							Tracking.getInstance().init(mContext).trackPopupClick("popup_slide");
							final String openType = slides.get(currentPage).getOpenType();
							// The open type "link" opens the banner's URL in the browser; any
							// other value is posted as the event payload under the tag
							// "ShowModuleFromPopup". Either way the activity closes.
							if (openType.equals("link")) {
								Util.openDefaultBrowser( getContext(), slides.get(currentPage).getOpenLink());
							}else{
								EventBus.getDefault().post(openType, "ShowModuleFromPopup");
							}
							getActivity().finish();
						}
					}
				});
			} else {
				bannerMask.setVisibility(View.VISIBLE);
				// Tapping a masked banner moves the pager exactly one page toward it, and never
				// past the first or last page, e.g. on page 1, tapping banner 3 goes to page 2.
				childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Move one page toward the clicked banner
						if(mPager.getAdapter() != null){
							if(j < mPager.getCurrentItem() && mPager.getCurrentItem() != 0){
								mPager.setCurrentItem(mPager.getCurrentItem() - 1);
							}else if(j > mPager.getCurrentItem() && mPager.getCurrentItem() !=
									mPager.getAdapter().getCount() - 1){
								mPager.setCurrentItem(mPager.getCurrentItem() + 1);
							}
						}
					}
				});
			}
		}

	}

	@Override
	public void loadData() {

	}

	private void setCheckBoxShowToday() {
		// Only checking the box acts: it saves the flag and timestamp under alertId and closes the
		// activity; unchecking does nothing.
		checkBoxShowToday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					preferenceHelper.setIsNotShowToday(alertId, true);
					preferenceHelper.setTimeNotShowToday(alertId, Util.getTimeStamp());
					getActivity().finish();
				}
			}
		});
	}

}

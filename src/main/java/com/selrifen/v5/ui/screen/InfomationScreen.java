/*
 * Hosts two pages in a ViewPager under a TabLayout and starts on the page chosen by the
 * "positionTab" argument. initTabLayout builds the pager adapter, links the tabs to the pager,
 * then puts custom label views on both tabs. Selecting a page restyles both labels and sends a
 * tracking event for that page. The order of steps matters: the tabs must exist before their
 * custom views are set, and both labels must exist before setupStartMenu styles them.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.selrifen.v5.R;
import com.selrifen.v5.adapter.InfomationPagerAdapter;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.google.android.material.tabs.TabLayout;

public class InfomationScreen extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The array's length sets both the page count and the offscreen limit, so adding a title adds
     * a page.
     */
    private String[] tabTitles = {"Tin tức", "Sự kiện"};
    private InfomationPagerAdapter infomationPagerAdapter;
    private TextView tabLabel1;
    private TextView tabLabel2;

    /**
     * A value of 0 opens the first page; any other value opens the second.
     */
    private int positionTab = 0;

    /**
     * Stores the starting page in the arguments, which onCreate reads back.
     */
    public static InfomationScreen NewInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("positionTab", position);
        InfomationScreen fragment = new InfomationScreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("devtag_hu1", "ok");
        // This expects the arguments Bundle that NewInstance sets.
        positionTab = getArguments().getInt("positionTab");
    }

    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mParent = inflater.inflate(R.layout.com_gamota_fragment_infomation, container, false);
        ButterKnife.bind(this, mParent);

        tabLayout = ButterKnife.findById(mParent, R.id.com_gamota_tab_layout);
        viewPager = ButterKnife.findById(mParent, R.id.com_gamota_view_pager);
        Log.e("devtag_hu", "ok");
        initTabLayout();

        return mParent;
    }

    private void initTabLayout() {
        infomationPagerAdapter = new InfomationPagerAdapter(getChildFragmentManager(), tabTitles.length, tabTitles, getActivity());
        viewPager.setAdapter(infomationPagerAdapter);
        // Setting the limit to the page count keeps every page alive while the user switches
        // between them.
        viewPager.setOffscreenPageLimit(tabTitles.length);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions other than 0 and 1 leave the tabs unstyled.
                switch (position) {
                    case 0:
                        setupTab1();
                        break;
                    case 1:
                        setupTab2();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setupWithViewPager creates the tabs from the adapter, so getTabAt below only works after
        // this call.
        tabLayout.setupWithViewPager(viewPager);
        View view1 = getLayoutInflater().inflate(R.layout.com_gamota_custom_tab, null,
                false);
        tabLabel1 = view1.findViewById(R.id.com_gamota_tab_label_1);
        // The leading spaces keep the text clear of the icon drawn on the left.
        tabLabel1.setText("  Tin tức");
        tabLabel1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_com_gamota_light_infomation_tab_news, 0, 0, 0);

        tabLayout.getTabAt(0).setCustomView(view1);

        View view2 = getLayoutInflater().inflate(R.layout.com_gamota_custom_tab_2, null,
                false);
        tabLabel2 = view2.findViewById(R.id.com_gamota_tab_label_2);
        tabLabel2.setText("  Sự kiện");
        tabLabel2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_com_gamota_light_infomation_tab_event, 0, 0, 0);

        tabLayout.getTabAt(1).setCustomView(view2);


        // Runs last, because setupTab1 and setupTab2 style tabLabel1 and tabLabel2, which are only
        // assigned above.
        setupStartMenu();
    }

    /**
     * Styles the first tab directly; the second is styled by the page-change callback that
     * setCurrentItem(1) fires.
     */
    private void setupStartMenu() {
        if (positionTab == 0) {
            setupTab1();
            // Page 0 is already current, so this call fires no selection callback; that is why
            // setupTab1 is called directly.
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Every selection of this page sends the news tracking event again. Both labels get new
     * colours and icons so that only one tab looks selected.
     */
    private void setupTab1() {
        Tracking.getInstance().init(mContext).trackNewsShow();
        setColorTab1(R.color.com_gamota_color_tab_selected);
        setColorTab2(R.color.com_gamota_color_tab_default);

        tabLabel1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_com_gamota_light_infomation_tab_news_selected, 0, 0, 0);
        tabLabel2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_com_gamota_light_infomation_tab_event, 0, 0, 0);
    }

    private void setupTab2() {
        Tracking.getInstance().init(mContext).trackEventShow();
        setColorTab1(R.color.com_gamota_color_tab_default);
        setColorTab2(R.color.com_gamota_color_tab_selected);

        tabLabel1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_com_gamota_light_infomation_tab_news, 0, 0, 0);
        tabLabel2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_com_gamota_light_infomation_tab_event_selected, 0, 0, 0);
    }



    /**
     * colorId is a color resource id, resolved against mContext.
     */
    private void setColorTab1(int colorId) {
        tabLabel1.setTextColor(ContextCompat.getColor(mContext, colorId));
    }

    private void setColorTab2(int colorId) {
        tabLabel2.setTextColor(ContextCompat.getColor(mContext, colorId));
    }

}

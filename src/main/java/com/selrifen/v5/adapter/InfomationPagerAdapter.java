/*
 * Builds the two web pages of the information tab from the links saved in preferences; the links
 * are read when the pager first asks for each page, not at construction.
 */
package com.selrifen.v5.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.ui.screen.WebviewScreen;

/**
 * The news page (0) and the events page (1) of the information tab, each the web page the
 * server's float-button config links to.
 */
public class InfomationPagerAdapter extends FragmentPagerAdapter {
    private final int count;
    private final String[] titles;
    private final GamotaPreferencesHelper preferenceHelper;

    public InfomationPagerAdapter(FragmentManager fm, int count, String[] titles, FragmentActivity activity) {
        super(fm);
        this.count = count;
        this.titles = titles;
        this.preferenceHelper = GamotaPreferencesHelper.getInstance().init(activity);
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 yields the events page, so titles needs at least two entries
        // whatever count is.
        if (position == 0) {
            return WebviewScreen.NewInstance(preferenceHelper.getFloatButtonNewsLink(), titles[0], false);
        }
        return WebviewScreen.NewInstance(preferenceHelper.getFloatButtonEventLink(), titles[1], false);
    }

    @Override
    public int getCount() {
        // The count comes from the caller and is not checked against titles, which getPageTitle
        // indexes directly.
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

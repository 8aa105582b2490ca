package com.selrifen.v5.libs.customtabshelper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;

/**
 * A view-less child fragment that binds the Custom Tabs service while its host is started and
 * unbinds it when the host stops.
 */
public class CustomTabsHelperFragment extends Fragment {

    private static final String TAG = CustomTabsHelperFragment.class.getName();

    private final CustomTabsActivityHelper mCustomTabsActivityHelper = new CustomTabsActivityHelper();

    /** Adds the helper to {@code fragment}, or returns the one already there. */
    public static CustomTabsHelperFragment attachTo(Fragment fragment) {
        FragmentManager manager = fragment.getChildFragmentManager();
        CustomTabsHelperFragment helper = (CustomTabsHelperFragment) manager.findFragmentByTag(TAG);
        if (helper == null) {
            helper = new CustomTabsHelperFragment();
            manager.beginTransaction().add(helper, TAG).commit();
        }
        return helper;
    }

    @Override
    public void onStart() {
        super.onStart();
        mCustomTabsActivityHelper.bindCustomTabsService(requireActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        mCustomTabsActivityHelper.unbindCustomTabsService(requireActivity());
    }
}

package com.selrifen.v5.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * Base of every SDK screen. Each screen inflates its own layout into mParent in onCreateView.
 * The shared helpers are ready before initVariables runs (from onCreate, so before
 * onCreateView), and loadData runs once the view exists.
 */
public abstract class BaseFragment extends Fragment {

    protected View mParent;
    /** The host activity. */
    protected Context mContext;
    protected EncryptedPreferences encryptedPreferences;
    protected GamotaPreferencesHelper preferenceHelper;
    protected FirebaseAnalytics mFirebaseAnalytics;

    public abstract void initVariables();

    public abstract void loadData();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same store and password as every other reader and writer of the session.
        encryptedPreferences = new EncryptedPreferences.Builder(mContext)
                .withEncryptionPassword("thisisverysecure")
                .build();
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        initVariables();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    protected void setLanguage(String lang) {
        Util.setLanguage(mContext, lang);
    }

    protected void doShowBrowser(String url, String title) {
        ScreenUtil.doShowBrowser(mContext, url, title);
    }

    protected GMOUserLoginResult createLoginResult() {
        return Util.createLoginResult(mContext, encryptedPreferences);
    }

    /** Height of the theme's action bar in pixels, 0 when the theme gives none. */
    protected int getActionBarSize() {
        TypedValue value = new TypedValue();
        if (mContext.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, mContext.getResources().getDisplayMetrics());
        }
        return 0;
    }
}

/*
 * Builds the in-app browser page from three arguments: the starting URL, the title shown on
 * btnBack, and whether a close button appears. onCreate reads the arguments, and onCreateView then
 * binds the views and wires each toolbar button to a tracking call followed by the matching
 * WebView action. It finally hands the URL to initWebView in "normal" mode, which shows the
 * progress bar and keeps links inside the view.
 */
package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.listener.WebviewCallback;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseWebViewFragment;

/**
 * The SDK's in-app browser (forgot password, terms, support, account pages): the page with back,
 * forward, reload and open-in-browser controls, each tracked, and a close button when canClose.
 */
public class BrowserScreen extends BaseWebViewFragment {
    /**
     * Returned by initTag; the simple class name, "BrowserScreen".
     */
    private static final String TAG = BrowserScreen.class.getSimpleName();

    private String url;
    private String title;
    private boolean canClose;

    /**
     * The three values go into the fragment's arguments rather than fields, so they come back when
     * the system recreates the fragment; onCreate reads them out under the same keys.
     */
    public static BrowserScreen NewInstance(String url, String title, boolean canClose) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putBoolean("canClose", canClose);
        BrowserScreen fragment = new BrowserScreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
        title = getArguments().getString("title");
        canClose = getArguments().getBoolean("canClose");
    }

    /**
     * Nothing to prepare here; all set-up happens in onCreateView.
     */
    @Override
    public void initVariables() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public String initTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_browser, container, false);
        mWebView = ButterKnife.findById(mParent, R.id.webView);
        mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        Button btnGoBack = ButterKnife.findById(mParent, R.id.com_gamota_browser_go_back);
        Button btnGoForward = ButterKnife.findById(mParent, R.id.com_gamota_browser_go_forward);
        Button btnRefresh = ButterKnife.findById(mParent, R.id.com_gamota_browser_refresh);
        Button btnOpenDefault = ButterKnife.findById(mParent, R.id.com_gamota_browser_open_default);
        ImageButton btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);

        // btnBack carries the page title as its text, and once initWebView runs it also steps back
        // through history, but without the tracking call that btnGoBack makes.
        btnBack.setText(title);
        btnClose.setVisibility(canClose ? View.VISIBLE : View.GONE);
        // One Tracking instance, initialised with this screen's context, is shared by every button
        // listener below.
        final Tracking tracking = Tracking.getInstance().init(mContext);

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracking.trackBrowserSDKGoBack();
                // With no history, as on the first page, a tap is still tracked but the page stays
                // where it is.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        btnGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracking.trackBrowserSDKGoForward();
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracking.trackBrowserSDKRefresh();
                mWebView.reload();
            }
        });
        btnOpenDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracking.trackBrowserSDKClick();
                // getUrl is null until the WebView has a page, so the starting url is opened
                // instead; after the user navigates, the page now shown is opened.
                String current = mWebView.getUrl();
                Util.openDefaultBrowser(mContext, current != null ? current : url);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracking.trackBrowserSDKClose();
                // Close ends the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });

        // In "normal" mode shouldOverrideUrlLoading lets links load in this WebView and never
        // calls the callback, so it is left empty.
        initWebView(false, url, "normal", new WebviewCallback() {
            @Override
            public void onClickFullscreen(Boolean isFullscreen) {
            }
        });
        // Recorded after the first load has been started, once per view creation.
        tracking.trackBrowserSDKOpen();
        return mParent;
    }
}

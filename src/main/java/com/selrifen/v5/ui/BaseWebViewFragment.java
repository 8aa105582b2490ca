package com.selrifen.v5.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selrifen.v5.commons.Util;
import com.selrifen.v5.listener.WebviewCallback;

/**
 * Base of the screens that show a web page. The subclass looks up mWebView, mProgressBar and
 * btnBack in its own layout, then calls initWebView.
 */
public abstract class BaseWebViewFragment extends BaseFragment {

    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    protected Button btnBack;

    public abstract String initTag();

    /**
     * Loads data (HTML when isHtml, otherwise a URL) into mWebView, with the progress bar up
     * until the page is loaded. In "normal" mode links open inside the view; in "fullscreen" mode
     * a tapped link is reported to the callback (with whether it points at an image) and opens
     * in the device browser. btnBack steps back through the view's history.
     */
    protected void initWebView(boolean isHtml, String data, final String mode, final WebviewCallback callback) {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("fullscreen".equals(mode)) {
                    callback.onClickFullscreen(url.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)(\\?.*)?$"));
                    Util.openDefaultBrowser(mContext, url);
                    return true;
                }
                return false;
            }
        });
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            });
        }
        mProgressBar.setVisibility(View.VISIBLE);
        if (isHtml) {
            mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        } else {
            mWebView.loadUrl(data);
        }
    }
}

package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.listener.WebviewCallback;
import com.selrifen.v5.ui.BaseWebViewFragment;

/**
 * Shows one URL from its arguments, with the toolbar shown or hidden by the useToolbar flag.
 */
public class WebviewScreen extends BaseWebViewFragment {
  private String url;
  private String title;
  private boolean useToolbar;

  private String TAG = WebviewScreen.class.getSimpleName();

  private LinearLayout toolbar;

  /**
   * Closing finishes the whole host activity, not only this fragment.
   */
  private View.OnClickListener onClickListenerClose = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      getActivity().finish();
    }
  };

  /**
   * url, title and useToolbar travel in the arguments and are read back in onCreate.
   */
  public static WebviewScreen NewInstance(String url, String title, boolean useToolbar) {
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putString("title", title);
    args.putBoolean("useToolbar", useToolbar);

    WebviewScreen fragment = new WebviewScreen();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // A missing url or title key yields null.
    url = args.getString("url");
    title = args.getString("title");
    useToolbar = args.getBoolean("useToolbar");
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mParent = inflater.inflate(R.layout.com_gamota_fragment_webview, container, false);
    ButterKnife.bind(this, mParent);

    mWebView = ButterKnife.findById(mParent, R.id.webView);
    btnBack = ButterKnife.findById(mParent, R.id.btnBack);
    mProgressBar = ButterKnife.findById(mParent, R.id.progressBar);
    toolbar = ButterKnife.findById(mParent, R.id.com_gamota_webview_toolbar);

    // give title for back button
    btnBack.setText(title);

    Util.setLanguage(getContext(), preferenceHelper.getLang());

    //show or hide toolbar
    setupToolbar();

    // Loads the page in the "normal", non-fullscreen mode. The fullscreen callback is deliberately
    // left empty.
    initWebView(false, url, "normal", new WebviewCallback() {
      @Override
      public void onClickFullscreen(Boolean isFullscreen) {
      }
    });

    Log.e("webview_url", url);

    return mParent;
  }

  private void setupToolbar() {
    if (useToolbar) {
      toolbar.setVisibility(View.VISIBLE);
    } else {
      toolbar.setVisibility(View.GONE);
    }
  }

  @Override
  public String initTag() {
    return TAG;
  }

  @Override
  public void initVariables() {

  }

  @Override
  public void loadData() {

  }
}

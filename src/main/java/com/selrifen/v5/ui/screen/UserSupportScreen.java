package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;

/**
 * Support tab with three actions: messenger chat, hotline call and ticket. Each click is tracked
 * before its action runs.
 */
public class UserSupportScreen extends BaseFragment {
  /**
   * Assigned in initVariables. onCreateView and the click handlers read it, so they depend on
   * initVariables having run first.
   */
  private GamotaPreferencesHelper preferenceHelper;

  private LinearLayout layoutChatMessenger;
  private LinearLayout layoutCalling;
  private LinearLayout layoutTicket;

  public static UserSupportScreen NewInstance() {
    UserSupportScreen fragment = new UserSupportScreen();
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mParent = inflater.inflate(R.layout.com_gamota_fragment_support, container, false);
    ButterKnife.bind(this, mParent);

    layoutChatMessenger = ButterKnife.findById(mParent, R.id.com_gamota_layout_messenger);
    layoutCalling = ButterKnife.findById(mParent, R.id.com_gamota_layout_calling);
    layoutTicket = ButterKnife.findById(mParent, R.id.com_gamota_layout_ticket);

    layoutChatMessenger.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Tracking.getInstance().init(mContext).trackSupportChat();
        openMessenger();
      }
    });
    layoutCalling.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Tracking.getInstance().init(mContext).trackSupportHotline();
        openCalling();
      }
    });
    layoutTicket.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Tracking.getInstance().init(mContext).trackSupportTicket();
        openTicket();
      }
    });
    setLanguage(preferenceHelper.getLang());
    return mParent;
  }

  private void openMessenger() {
    // Only the exact value "webview" opens the in-app browser. Any other value opens the system
    // default browser. Messenger uses the history URL, while the ticket action uses the plain
    // support URL.
    if (preferenceHelper.getSupportBrowser().equals("webview")) {
      doShowBrowser(Util.createSupportUrlHistory(mContext, preferenceHelper, encryptedPreferences),
          mContext.getString(R.string.v6_com_gamota_header_title_support));
    } else {
      Util.openDefaultBrowser(mContext, Util.createSupportUrlHistory(mContext, preferenceHelper, encryptedPreferences));
    }
  }

  private void openCalling() {
    // Hands the stored support number to the dialer.
    Util.dialPhoneNumber(mContext, preferenceHelper.getSupportPhone());
  }

  private void openTicket() {
    if (preferenceHelper.getSupportBrowser().equals("webview")) {
      doShowBrowser(Util.createSupportUrl(mContext, preferenceHelper, encryptedPreferences),
          mContext.getString(R.string.v6_com_gamota_header_title_support));
    } else {
      Util.openDefaultBrowser(mContext, Util.createSupportUrl(mContext, preferenceHelper, encryptedPreferences));
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void initVariables() {
    preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
  }

  @Override
  protected int getActionBarSize() {
    return super.getActionBarSize();
  }

  @Override
  public void loadData() {

  }

}

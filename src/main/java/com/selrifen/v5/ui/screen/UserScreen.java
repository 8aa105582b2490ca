package com.selrifen.v5.ui.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.DummyTabContent;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.LogUtil;
import com.selrifen.v5.commons.ScreenUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.InboxData;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.tracking.Tracking;
import com.selrifen.v5.ui.BaseFragment;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Hosts five tabs on a TabHost whose own widget is hidden. The custom buttons drive tab switching.
 * Each tab's content is a fragment swapped into R.id.realtabcontent by onTabChanged, keyed by the
 * tab tag.
 */
public class UserScreen extends BaseFragment implements TabHost.OnTabChangeListener, View.OnClickListener {
  private Button btnTabUserInfo, btnTabInbox, btnTabNews, btnTabIC, btnTabSupport, btnLogout;
  private RelativeLayout inboxLayout, infomationLayout, icLayout, supportLayout;

  private TabHost tabHost;

  private int currentTab;
  int tabLayoutCurrentItem = 0;

  private NetworkOperator networkOperator;

  private ImageButton iconBtnInbox, iconBtnUserInfo, iconBtnInfomation, iconBtnIC, iconBtnSupport;
  private FrameLayout frTabVertical;

  private String packageID;

  /**
   * currentTab picks the starting tab (0..4, in createTab order). tabLayoutCurrentItem is
   * passed on to InfomationScreen when that tab is first opened.
   */
  public static UserScreen NewInstance(int currentTab, String packageID, int tabLayoutCurrentItem) {
    Bundle args = new Bundle();
    args.putInt("viewPagerCurentItem", currentTab);
    args.putInt("tabLayoutCurrentItem", tabLayoutCurrentItem);
    args.putString("packageID", packageID);

    UserScreen fragment = new UserScreen();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();

    // A missing key falls back to 0, which opens the user info tab.
    currentTab = bundle.getInt("viewPagerCurentItem", 0);
    tabLayoutCurrentItem = bundle.getInt("tabLayoutCurrentItem", 0);
    Log.e("devlog_pos1", String.valueOf(currentTab));
    Log.e("devlog_pos2", String.valueOf(tabLayoutCurrentItem));

  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mParent = inflater.inflate(R.layout.com_gamota_fragment_user, container, false);
    ButterKnife.bind(this, mParent);
    EventBus.getDefault().register(this);
    networkOperator = NetworkOperator.getInstance().init(getContext());
    btnTabUserInfo = ButterKnife.findById(mParent, R.id.btnTabUserInfo);
    btnTabInbox = ButterKnife.findById(mParent, R.id.btnTabInbox);
    inboxLayout = ButterKnife.findById(mParent, R.id.com_gamota_view_tab_inbox);
    infomationLayout = ButterKnife.findById(mParent, R.id.com_gamota_view_tab_infomation);
    icLayout = ButterKnife.findById(mParent, R.id.com_gamota_view_tab_ic);
    supportLayout = ButterKnife.findById(mParent, R.id.com_gamota_view_tab_support);
    btnTabNews = ButterKnife.findById(mParent, R.id.btnTabNews);
    btnTabIC = ButterKnife.findById(mParent, R.id.btnTabInviteCode);
    btnTabSupport = ButterKnife.findById(mParent, R.id.btnTabSupport);
    btnLogout = ButterKnife.findById(mParent, R.id.btnLogout);
    tabHost = ButterKnife.findById(mParent, R.id.tabhost);
    notiInboxUnread = ButterKnife.findById(mParent, R.id.com_gamota_noti_inbox_unread);

    frTabVertical = ButterKnife.findById(mParent, R.id.frTabVertical);
    iconBtnInbox = ButterKnife.findById(mParent, R.id.com_gamota_icon_btn_inbox);
    iconBtnUserInfo = ButterKnife.findById(mParent, R.id.com_gamota_icon_btn_user_info);
    iconBtnInfomation = ButterKnife.findById(mParent, R.id.com_gamota_icon_btn_infomation);
    iconBtnIC = ButterKnife.findById(mParent, R.id.com_gamota_icon_btn_ic);
    iconBtnSupport = ButterKnife.findById(mParent, R.id.com_gamota_icon_btn_support);

    newsUnreadDot = ButterKnife.findById(mParent, R.id.com_gamota_news_unread);

    // initTabHost runs before setLanguage and getInboxList. Its tab activation builds the first
    // content fragment while the view is being created.
    initTabHost();
    checkShowTab();
    setLanguage(preferenceHelper.getLang());

    // Fetches inbox page 1 only to set the unread badge. The list itself is not shown here.
    getInboxList();

    return mParent;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The news dot follows a stored flag. Clicking the News tab clears that flag, so the dot stays
    // hidden on later opens.
    if (preferenceHelper.isShowBadge()) {
      newsUnreadDot.setVisibility(View.VISIBLE);
    } else {
      newsUnreadDot.setVisibility(View.GONE);
    }
  }

  private void getInboxList() {
    networkOperator.getInboxList(1, new CancelableCallback<ResponseBody>() {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The badge changes only when errorCode is 0 and data is neither empty nor null. Any other
        // response, a JSONException or a network failure leaves the badge as it was.
        JSONObject jsonObject = JsonUtil.getResponseData(response);
        if (jsonObject != null) {
          try {
            int errorCode = jsonObject.getInt("errorCode");
            if (errorCode == 0) {
              String data = jsonObject.getString("data");
              if (!TextUtils.isEmpty(data) && !jsonObject.isNull("data")) {
                Gson gson = new Gson();
                InboxData inboxData = gson.fromJson(data, InboxData.class);
                setupInboxUnread(inboxData.getTotal_unread());
                LogUtil.log("devlog_inbox", inboxData);
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onFailure(Throwable t) {

      }
    });
  }

  /**
   * Zero or a negative count hides the badge. Counts above 99 show as "99+" (150 -> "99+", 42 ->
   * "42").
   */
  private void setupInboxUnread(int totalUnread) {
    if (totalUnread > 0) {
      notiInboxUnread.setVisibility(View.VISIBLE);
    } else {
      notiInboxUnread.setVisibility(View.GONE);
    }
    String totalStr = String.valueOf(totalUnread);
    if (totalUnread > 99) {
      totalStr = "99+";
    }
    notiInboxUnread.setText(totalStr);
  }

  @Override
  public void initVariables() {

  }

  private TextView notiInboxUnread;

  @Override
  public void loadData() {

  }

  /**
   * Lets other screens push a new unread count under the "DisplayInboxUnread" tag. The
   * subscription is registered in onCreateView.
   */
  @Subscriber(tag = "DisplayInboxUnread")
  private void onDisplayInboxUnread(int totalUnread) {
    setupInboxUnread(totalUnread);
  }

  private ImageView newsUnreadDot;

  private void initTabHost() {
    // setup() is required before addTab when the TabHost is not inside a TabActivity.
    tabHost.setup();
    // INVISIBLE rather than GONE, so the widget keeps its layout space while the buttons stand in
    // for it.
    tabHost.getTabWidget().setVisibility(View.INVISIBLE);
    // The listener is registered before any tab is added. Every tab change from here on, including
    // those made during setup, reaches onTabChanged.
    tabHost.setOnTabChangedListener(this);

    // Tab for 1
    createTab("user_info", "UserInfo");
    // Tab for 2
    createTab("inbox", "Inbox");
    // Tab for 3
    createTab("infomation", "Infomation");
    // Tab for 4
    createTab("invite_code", "Invite Code");
    // Tab for 5
    createTab("support", "Support");

    btnTabUserInfo.setOnClickListener(this);
    btnTabInbox.setOnClickListener(this);
    btnTabNews.setOnClickListener(this);
    btnTabIC.setOnClickListener(this);
    btnTabSupport.setOnClickListener(this);
    btnLogout.setOnClickListener(this);

    // Index 2 falls back to support when News is hidden, using the same condition checkShowTab
    // uses. Values outside 0..4 select no tab here but are still posted below.
    if (currentTab == 0) {
      tabUserInfoActive();
    } else if (currentTab == 1) {
      tabInboxActive();
    } else if (currentTab == 2) {
      if (preferenceHelper.getFloatButtonNewsStatus() && preferenceHelper.getFloatButtonEventStatus()) {
        tabNewsActive();
      } else {
        currentTab = 4;
        tabSupportActive();
      }
    } else if (currentTab == 3) {
      tabInviteCodeActive();
    } else if (currentTab == 4) {
      tabSupportActive();
    }

    // Broadcasts the starting index on "UserCurrentTab" so subscribers can track the open tab.
    postCurrentTab(currentTab);
  }

  /**
   * Each tab button and its layout are always shown or hidden together.
   */
  private void checkShowTab() {
    if (preferenceHelper.getFloatButtonInboxStatus()) {
      btnTabInbox.setVisibility(View.VISIBLE);
      inboxLayout.setVisibility(View.VISIBLE);
    } else {
      btnTabInbox.setVisibility(View.GONE);
      inboxLayout.setVisibility(View.GONE);
    }

    if (preferenceHelper.getFloatButtonNewsStatus() && preferenceHelper.getFloatButtonEventStatus()) {
      btnTabNews.setVisibility(View.VISIBLE);
      infomationLayout.setVisibility(View.VISIBLE);
    } else {
      btnTabNews.setVisibility(View.GONE);
      infomationLayout.setVisibility(View.GONE);
    }

    if (preferenceHelper.getFloatButtonInviteCodeStatus()) {
      btnTabIC.setVisibility(View.VISIBLE);
      icLayout.setVisibility(View.VISIBLE);
    } else {
      btnTabIC.setVisibility(View.GONE);
      icLayout.setVisibility(View.GONE);
    }

    if (preferenceHelper.getFloatButtonSupportStatus()) {
      // Support appears only when both roleId and roleName are stored. "00000" is the default
      // returned for a missing key.
      if (!encryptedPreferences.getString("roleId", "00000").equals("00000") &&
          !encryptedPreferences.getString("roleName", "00000").equals("00000")) {
        btnTabSupport.setVisibility(View.VISIBLE);
        supportLayout.setVisibility(View.VISIBLE);
      } else {
        btnTabSupport.setVisibility(View.GONE);
        supportLayout.setVisibility(View.GONE);
      }
    } else {
      btnTabSupport.setVisibility(View.GONE);
      supportLayout.setVisibility(View.GONE);
    }
  }

  /**
   * DummyTabContent is only a placeholder, since real content lives in fragments. The tag given
   * here must match the tags compared in onTabChanged.
   */
  private void createTab(String tag, String title) {
    TabHost.TabSpec tab = tabHost.newTabSpec(tag);
    tab.setIndicator(title);
    tab.setContent(new DummyTabContent(mContext));
    tabHost.addTab(tab);
  }

  private void tabRemoveIcon() {
    iconBtnUserInfo.setVisibility(View.GONE);
    iconBtnInbox.setVisibility(View.GONE);
    iconBtnInfomation.setVisibility(View.GONE);
    iconBtnIC.setVisibility(View.GONE);
    iconBtnSupport.setVisibility(View.GONE);
  }

  /**
   * Resets every tab button to unselected before the caller highlights one.
   */
  private void tabUnSelected() {
    btnTabUserInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
    btnTabInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
    btnTabNews.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
    btnTabIC.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
    btnTabSupport.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
  }

  /**
   * Each tab*Active method follows the same order: relabel, track, clear highlights and icons,
   * switch tab, highlight the chosen button. The setCurrentTab index must match that tab's
   * position in createTab.
   */
  private void tabUserInfoActive() {
    setTextFromTab();
    Tracking.getInstance().init(mContext).trackProfileShow();
    tabUnSelected();
    tabRemoveIcon();

    tabHost.setCurrentTab(0);
    btnTabUserInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

    iconBtnUserInfo.setVisibility(View.VISIBLE);
  }

  private void tabInboxActive() {
    setTextFromTab();
    Tracking.getInstance().init(mContext).trackInboxShow();
    tabUnSelected();
    tabRemoveIcon();

    tabHost.setCurrentTab(1);
    btnTabInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

    iconBtnInbox.setVisibility(View.VISIBLE);
  }

  /**
   * The News tab sends no tracking event, unlike the other four tabs.
   */
  private void tabNewsActive() {
    setTextFromTab();
    tabUnSelected();
    tabRemoveIcon();

    tabHost.setCurrentTab(2);
    btnTabNews.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

    iconBtnInfomation.setVisibility(View.VISIBLE);
  }

  private void tabInviteCodeActive() {
    setTextFromTab();
    Tracking.getInstance().init(mContext).trackInvitedFriendShow();
    tabUnSelected();
    tabRemoveIcon();

    tabHost.setCurrentTab(3);
    btnTabIC.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

    iconBtnIC.setVisibility(View.VISIBLE);
  }

  private void tabSupportActive() {
    setTextFromTab();
    Tracking.getInstance().init(mContext).trackSupportShow();
    tabUnSelected();
    tabRemoveIcon();

    tabHost.setCurrentTab(4);
    btnTabSupport.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

    iconBtnSupport.setVisibility(View.VISIBLE);
  }

  /**
   * Two labels are fixed literals rather than resources, so they do not follow the language
   * setting. All labels are rewritten on every tab switch.
   */
  private void setTextFromTab() {
    btnTabUserInfo.setText("Cá nhân");
    btnTabInbox.setText(mContext.getString(R.string.com_gamota_tab_user_inbox));
    btnTabNews.setText("Thông tin");
    btnTabIC.setText(mContext.getString(R.string.com_gamota_invite_code));
    btnTabSupport.setText(mContext.getString(R.string.com_gamota_tab_user_support));
    btnLogout.setText(mContext.getString(R.string.com_gamota_logout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onTabChanged(String tabId) {

    setLanguage(preferenceHelper.getLang());

    FragmentManager fm = getChildFragmentManager();
    WebviewScreen userInfoScreen = (WebviewScreen) fm.findFragmentByTag("user_info");
    InboxEntryScreen inboxScreen = (InboxEntryScreen) fm.findFragmentByTag("inbox");
    InfomationScreen infomationScreen = (InfomationScreen) fm.findFragmentByTag("infomation");
    WebviewScreen inviteCodeScreen = (WebviewScreen) fm.findFragmentByTag("invite_code");
    UserSupportScreen supportScreen = (UserSupportScreen) fm.findFragmentByTag("support");

    // detach all fragments
    FragmentTransaction transaction = fm.beginTransaction();
    if (userInfoScreen != null) {
      transaction.detach(userInfoScreen);
    }
    if (inboxScreen != null) {
      transaction.detach(inboxScreen);
    }
    if (infomationScreen != null) {
      transaction.detach(infomationScreen);
    }
    if (inviteCodeScreen != null) {
      transaction.detach(inviteCodeScreen);
    }
    if (supportScreen != null) {
      transaction.detach(supportScreen);
    }

    // attach tabs with respective tag
    if (tabId.equalsIgnoreCase("user_info")) {
      if (userInfoScreen == null) {
        // The profile URL is read only when this fragment is first created. Later visits reuse the
        // same instance, and the same applies to the invite link and tabLayoutCurrentItem.
        userInfoScreen = WebviewScreen.NewInstance(preferenceHelper.getProfileUrl(), "Thông tin cá nhân", true);
        transaction.add(R.id.realtabcontent, userInfoScreen, "user_info");
      } else {
        transaction.attach(userInfoScreen);
      }
    }

    if (tabId.equalsIgnoreCase("inbox")) {
      if (inboxScreen == null) {
        inboxScreen = new InboxEntryScreen();
        transaction.add(R.id.realtabcontent, inboxScreen, "inbox");
      } else {
        transaction.attach(inboxScreen);
      }
    }

    if (tabId.equalsIgnoreCase("infomation")) {

      if (infomationScreen == null) {
        infomationScreen = InfomationScreen.NewInstance(tabLayoutCurrentItem);
        transaction.add(R.id.realtabcontent, infomationScreen, "infomation");
      } else {
        transaction.attach(infomationScreen);
      }
    }

    if (tabId.equalsIgnoreCase("invite_code")) {
      if (inviteCodeScreen == null) {
        inviteCodeScreen = WebviewScreen.NewInstance(preferenceHelper.getFloatButtonICLink(),
            Util.getStringFromResource(mContext, R.string.com_gamota_invite_code),
            true);
        transaction.add(R.id.realtabcontent, inviteCodeScreen, "invite_code");
      } else {
        transaction.attach(inviteCodeScreen);
      }
    }

    if (tabId.equalsIgnoreCase("support")) {
      if (supportScreen == null) {
        supportScreen = new UserSupportScreen();
        transaction.add(R.id.realtabcontent, supportScreen, "support");
      } else {
        transaction.attach(supportScreen);
      }
    }
    // Done at once, so the next tab change finds this tab's fragment by its tag and detaches it.
    transaction.commitNow();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // The user info tab reacts only when logged in; otherwise the click does nothing. A
    // "login_quick" account is sent to the forced profile update instead, and the tab does not
    // change.
    if (id == R.id.btnTabUserInfo) {
      if (encryptedPreferences.getBoolean("isLogin", false)) {
        if (encryptedPreferences.getString("loginType", "").equals("login_quick")) {
          ScreenUtil.showForceUpdateUserInfo(mContext, true);
        } else {
          currentTab = 0;
          tabUserInfoActive();
          postCurrentTab(currentTab);
        }
      }
    } else if (id == R.id.btnTabInbox) {
      currentTab = 1;
      tabInboxActive();
      postCurrentTab(currentTab);
    } else if (id == R.id.btnTabNews) {
      currentTab = 2;
      tabNewsActive();
      postCurrentTab(currentTab);
      // Hides the news dot now and clears the stored flag. It then posts "UserSelectTabNews" for
      // other subscribers.
      newsUnreadDot.setVisibility(View.GONE);
      preferenceHelper.setShowBadge(false);

      EventBus.getDefault().post(true, "UserSelectTabNews");
    } else if (id == R.id.btnTabInviteCode) {
      currentTab = 3;
      tabInviteCodeActive();
      postCurrentTab(currentTab);
    } else if (id == R.id.btnTabSupport) {
      currentTab = 4;
      tabSupportActive();
      postCurrentTab(currentTab);
    } else if (id == R.id.btnLogout) {
      logout();
    }
  }

  private void postCurrentTab(int tab) {
    EventBus.getDefault().post(tab, "UserCurrentTab");
  }

  /**
   * Posts "EventLogout" and then closes the host activity.
   */
  private void logout() {
    EventBus.getDefault().post(true, "EventLogout");
    getActivity().finish();
  }

}

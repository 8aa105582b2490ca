/*
 * Declares the operations a game calls on the SDK: setup from an Activity with a GMOSDKCallback,
 * login and account control, progress and event tracking, in-app views, payment and social
 * sharing. Implementations are passed around as SelriFen, which the chaining methods return.
 */
package com.selrifen.v5;

import android.app.Activity;

import com.selrifen.v5.exception.SDKException;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * Entry points of the SDK. Most setters and view calls return SelriFen so calls can be chained;
 * the track, share and open methods return void and end a chain.
 */
public interface GMOGame {
  /**
   * SDKException is thrown elsewhere without any throws clause, so it is unchecked; the clause
   * here tells callers about it but does not force them to catch it.
   */
  SelriFen configure(Activity activity, GMOSDKCallback callback) throws SDKException;

  SelriFen showLoginView();

  SelriFen setKeepLoginSession(boolean isKeepLoginSession);

  SelriFen setAutoShowLoginDialog(boolean isAutoShowLoginDialog);

  SelriFen setHideWelcomeView(boolean isHideWelcomeView);

  SelriFen switchAccount();

  /**
   * Returns a plain boolean rather than SelriFen, so it cannot sit in the middle of a chain.
   */
  boolean isUserLoggedIn();

  SelriFen setSDKButtonVisibility(boolean isSDKWidgetVisibility);
  SelriFen showUserInfoView();
  SelriFen showRegisterView();

  /**
   * Returns the login result object instead of SelriFen, so it also ends a chain.
   */
  GMOUserLoginResult getUserInfo();

  SelriFen logout();
  /**
   * All four parameters are Strings in name, id, name, id order, so swapping a name and an id
   * still compiles.
   */
  SelriFen setRoleWithRoleName(String roleName, String roleId, String serverName, String serverId);

  void trackLoadResource(int progress);

  void trackResourceStarted();

  void trackResourceFinished();

  void trackExtractStarted();

  void trackExtractFinished();

  void trackTutorialComplete();

  void trackBeginnerComplete();

  void trackHuntBoss();

  void trackJoinClan(String clanId);

  void trackVipArchived(String level);

  void trackLevel(int level);

  void trackCustomEvent(String evName, String evUnit);

  SelriFen showNewsView();

  SelriFen showEventView();

  SelriFen showSupportView();

  SelriFen showPaymentView();

  SelriFen showRatingView();

  SelriFen makePaymentWithProductId(String productId);

  SelriFen showPaymentViewWithPackageID(String packageId);

  SelriFen buyPackageWithInfo(String packageInfo);

  SelriFen shareScreenMessenger(String message);

  void shareScreenFacebook(String message);

  void shareLinkFacebook(String link);

  void openFanpage();

  void openGroup();

  SelriFen getPhonenumber();

  SelriFen updatePhonenumber();
}

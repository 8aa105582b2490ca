/*
 * Callbacks from the SDK to the game. SelriFen calls them for login, logout, closing the login
 * view, rating, fan page, group and phone-number events, and checks that a callback is set before
 * each call.
 */
package com.selrifen.v5;

import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * What the SDK tells the game.
 */
public interface GMOSDKCallback {
    void onUserLoginSuccess(GMOUserLoginResult userInfo);

    void onUserLogout(String userName);

    void onShareFacebookSuccess(GMOUserLoginResult userInfo);

    /**
     * The only member that returns a value to the SDK.
     */
    String getPaymentState(String productId);

    void onCloseLoginView();

    void onClosePaymentView();

    void onGetPhonenumber(String phone);

    void onOpenFanpage();

    void onOpenGroup();

    void onPaymentSuccess(GMOPaymentResult paymentResult, String productId);

    void onRatingSuccess();

    void onShareFacebookFail(GMOUserLoginResult userInfo);

    void onUpdatePhonenumber(String phone);
}

/*
 * Implements the login, logout, payment, sharing and role-tracking hooks of SDKService on a
 * third-party SDK singleton and forwards its events to the Unity object AndroidHelper. initSDK
 * must run first, because it registers the callback object that reports login and logout and sets
 * the SDK's UI options. The other overrides parse JSON from the game where needed and call the
 * singleton directly, with JSON errors only printed.
 */
package com.wm.shh.zx;

import android.content.ActivityNotFoundException;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete SDK service built on SelriFen. It inherits all COS operations from CosSDKService.
 */
public class HWSDKService extends CosSDKService
{
    /**
     * Written by OnRoleLogin with the latest gameServerName; being static, it is shared by all
     * instances.
     */
    private static String serverName = "";

    @Override
    protected void initSDK() {
        // unity3DActivity comes from SDKService. The chained setters keep the SDK button visible,
        // show the welcome view, keep the login session and leave opening the login dialog to
        // doLogin.
        SelriFen.getInstance().configure(unity3DActivity, new GMOSDKCallback() {
                @Override
                public void onUserLoginSuccess(GMOUserLoginResult result) {
                    // The game receives the user id and access token joined by a tab character,
                    // and a phone number lookup is requested afterwards.
                    UnityPlayer.UnitySendMessage("AndroidHelper", "onLogin", result.getUserId()+"\t"+result.getAccessToken());
                    SelriFen.getInstance().getPhonenumber();
                }

                @Override
                public void onUserLogout(String userName) {
                    // The payment view is closed before Unity hears about the logout.
                    SelriFen.getInstance().closePaymentView();
                    UnityPlayer.UnitySendMessage("AndroidHelper", "OnSDKLogout", "succeed");
                }

                @Override
                public void onShareFacebookSuccess(GMOUserLoginResult result) {
                    UnityPlayer.UnitySendMessage("AndroidHelper", "onShare", "");
                }

                @Override
                public String getPaymentState(String productId) {
                    // Reports an empty state for every product id.
                    return "";
                }

                @Override
                public void onCloseLoginView() {
                }

                @Override
                public void onClosePaymentView() {
                }

                @Override
                public void onGetPhonenumber(String phone) {
                }

                @Override
                public void onOpenFanpage() {
                }

                @Override
                public void onOpenGroup() {
                }

                @Override
                public void onPaymentSuccess(GMOPaymentResult result, String productId) {
                }

                @Override
                public void onRatingSuccess() {
                }

                @Override
                public void onShareFacebookFail(GMOUserLoginResult result) {
                }

                @Override
                public void onUpdatePhonenumber(String phone) {
                }
            })
            .setSDKButtonVisibility(true)
            .setHideWelcomeView(false)
            .setKeepLoginSession(true)
            .setAutoShowLoginDialog(false);


    }

    @Override
    protected String getRechargeGroup() {
        return "1210";
    }

    @Override
    protected void doLogin() {
        // Without a session the SDK login view opens and the result arrives later through
        // onUserLoginSuccess. An existing session is reported at once in the same tab-joined
        // format, and nothing is sent when no user info is returned.
        if (!SelriFen.getInstance().isUserLoggedIn()) {
            SelriFen.getInstance().showLoginView();
        } else {
            try {
                GMOUserLoginResult result = SelriFen.getInstance().getUserInfo();
                if (result == null)
                    return;
                UnityPlayer.UnitySendMessage("AndroidHelper", "onLogin", result.getUserId() + "\t" + result.getAccessToken());
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void doLogout() {
        // When no user is logged in, the login view is shown instead of a logout.
        if(!SelriFen.getInstance().isUserLoggedIn())
            SelriFen.getInstance().showLoginView();
        else
            SelriFen.getInstance().logout();
    }

    @Override
    protected void doPay(String paramJson){
        try {
            JSONObject jsonObject = new JSONObject(paramJson);
            // Only productId is read; if it is missing or the JSON is malformed, no payment
            // starts.
            String pid = jsonObject.getString("productId");
            SelriFen.getInstance().makePaymentWithProductId(pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void SaveShareImage(int shareType, String savePath, String url) {
        // Type 5 and type 6 each select a different screen-share call on the saved image; any
        // other type does nothing.
        if (shareType == 5)
        {
            SelriFen.getInstance().shareScreenFacebook(savePath);
        }
        else if (shareType == 6)
        {
            SelriFen.getInstance().shareScreenMessenger(savePath);
        }
    }

    @Override
    protected void OnRoleLogin(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // serverName is stored before the SDK call, so it still updates if a key read later is
            // missing.
            serverName = jsonObject.getString("gameServerName");
            SelriFen.getInstance().setRoleWithRoleName(jsonObject.getString("roleName"), jsonObject.getString("roleId"), jsonObject.getString("gameServerName"), jsonObject.getString("gameServerId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void OnRoleLevelUp(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // getString also turns a JSON number into text, so both "lv": "12" and "lv": 12 track
            // level 12.
            SelriFen.getInstance().trackLevel(Integer.parseInt(jsonObject.getString("lv")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
}

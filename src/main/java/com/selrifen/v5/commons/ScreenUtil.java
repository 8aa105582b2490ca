/*
 * Opens screens by starting BaseActivity with a "fragment" extra that names the screen to show,
 * plus extras specific to that screen. The receiving activity reads these extras by exact,
 * case-sensitive key, so the spellings here (including "Curent") must match what it looks up. Only
 * showUserView and showPaymentView pass a slide animation bundle, and every other method uses the
 * default transition. showModuleView turns a module name into tab positions and then goes through
 * showUserView.
 */
package com.selrifen.v5.commons;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selrifen.v5.R;
import com.selrifen.v5.ui.BaseActivity;

public class ScreenUtil {

    /**
     * The two positions are stored under "tabHostCurentItem" and "tabLayoutCurrentItem", which
     * select the outer tab host page and the inner tab layout page of the user screen.
     */
    public static void showUserView(Context context, int tabHostCurentItem, int tabLayoutCurrentItem) {
        // makeCustomAnimation supplies the enter and exit animations, and the bundle only takes
        // effect because it is passed to startActivity below.
        Bundle options = ActivityOptions.makeCustomAnimation(context, R.anim.com_gamota_slide_from_left, R.anim.com_gamota_slide_to_right).toBundle();
        Intent userVC = new Intent(context, BaseActivity.class);
        userVC.putExtra("fragment", "UserAbout");
        userVC.putExtra("tabHostCurentItem", tabHostCurentItem);
        userVC.putExtra("tabLayoutCurrentItem", tabLayoutCurrentItem);
        // packageID is always an empty string here, so the user screen receives that key with no
        // package chosen.
        userVC.putExtra("packageID", "");
        context.startActivity(userVC, options);
    }

    public static void showPaymentView(Context context, String packageID) {
        Bundle options = ActivityOptions.makeCustomAnimation(context, R.anim.com_gamota_slide_from_left, R.anim.com_gamota_slide_to_right).toBundle();
        Intent intent = new Intent(context, BaseActivity.class);
        // This key is "packageID" with a capital D, which is a different extra from "packageId" in
        // showChoosePaymentScreen.
        intent.putExtra("fragment", "UserPayment");
        intent.putExtra("packageID", packageID);
        context.startActivity(intent, options);
    }

    public static void showEntryView(Context context, int currentItem) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "Entry");
        intent.putExtra("viewPagerCurentItem", currentItem);
        context.startActivity(intent);
    }

    public static void showPopupView(Context context, String source, String jsonData, String actionType) {
        Intent intent = new Intent(context, BaseActivity.class);
        // The caller's source string becomes the fragment key directly, so the caller decides
        // which screen opens.
        intent.putExtra("fragment", source);
        intent.putExtra("jsonStringData", jsonData);
        intent.putExtra("actionType", actionType);
        context.startActivity(intent);
    }

    public static void showBrowserView(Context context, String url, String title, Boolean canClose) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "BrowserFragment");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // canClose is a Boolean object, so Java picks the Serializable overload of putExtra, and a
        // null is stored as-is rather than unboxed.
        intent.putExtra("canClose", canClose);
        context.startActivity(intent);
    }

    public static void showLoadingView(Context context) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "LoadingFragment");
        context.startActivity(intent);
    }

    public static void alertDialogView(Context context, String title, String message) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "AlertDialogFragment");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }

    public static void showLoginView(Context context) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "LoginFragment");
        context.startActivity(intent);
    }

    public static void showRegisterView(Context context) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "RegisterFragment");
        context.startActivity(intent);
    }

    public static void showForceUpdateUserInfo(Context context, boolean forceUpdate) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "UserInfo");
        intent.putExtra("isForceUpdate", forceUpdate);
        context.startActivity(intent);
    }

    public static void showModuleView(Context context, String moduleName, GamotaPreferencesHelper preferenceHelper) {
        // Both tab positions come from DefineUtil. Only the host position also depends on the
        // stored preferences.
        int tabHostCurrentItem = DefineUtil.positionModule(moduleName, preferenceHelper);
        int tabTabLayoutCurrentItem = DefineUtil.positionTabInfomation(moduleName);
        showUserView(context, tabHostCurrentItem, tabTabLayoutCurrentItem);
    }

    public static void showShareLinkFacebook(Context context, String url) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "ShareLinkFacebook");
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void showShareScreenFacebook(Context context, String filePath) {
        Intent intent = new Intent(context, BaseActivity.class);
        // "NoFragment" is the key for this screen, and its only payload is the file path.
        intent.putExtra("fragment", "NoFragment");
        intent.putExtra("filePath", filePath);
        context.startActivity(intent);
    }

    public static void showChoosePaymentScreen(Context context, String paymentId, String paymentData) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "ChoosePayment");
        // paymentId is stored under "packageId" and paymentData under "packageInfo", so the
        // receiver must read those names, not the parameter names.
        intent.putExtra("packageId", paymentId);
        intent.putExtra("packageInfo", paymentData);
        context.startActivity(intent);
    }

    public static void doShowBrowser(Context context, String url, String title) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("fragment", "BrowserFragment");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // This opens the same screen as showBrowserView with canClose fixed to true, which here
        // uses the primitive boolean overload.
        intent.putExtra("canClose", true);
        context.startActivity(intent);
    }

    public static void showStorageDialog(Context context, String title, String message) {
        Intent intent = new Intent(context, BaseActivity.class);
        // The extras are the same as in alertDialogView, and only the fragment key differs.
        intent.putExtra("fragment", "StorageDialogFragment");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }
}

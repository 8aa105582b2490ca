/*
 * Hosts one SDK screen per launch, picked by the "fragment" string extra, inside a window sized
 * for that screen. onCreate reads the screen size and the screen key first, then initLayout sizes
 * and places the window and container, and showFragment swaps the matching screen fragment into
 * the container. Back presses are handled per screen, and some popups read their alert JSON to
 * decide whether they may close. Two share modes open a Facebook share dialog, report the result
 * through SelriFen's sdkCallback and finish. The payment mode listens for a local broadcast that
 * closes the activity, and onDestroy removes that listener along with the EventBus registration.
 */
package com.selrifen.v5.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.database.LogReceiptHelper;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.screen.BrowserScreen;
import com.selrifen.v5.ui.screen.ChoosePaymentScreen;
import com.selrifen.v5.ui.screen.LoadingScreen;
import com.selrifen.v5.ui.screen.LoginScreen;
import com.selrifen.v5.ui.screen.PopupFullScreenScreen;
import com.selrifen.v5.ui.screen.PopupImageScreen;
import com.selrifen.v5.ui.screen.PopupScreen;
import com.selrifen.v5.ui.screen.PopupSlideScreen;
import com.selrifen.v5.ui.screen.PopupWebviewScreen;
import com.selrifen.v5.ui.screen.RegisterScreen;
import com.selrifen.v5.ui.screen.UserForceUpdateScreen;
import com.selrifen.v5.ui.screen.UserGooglePaymentScreen;
import com.selrifen.v5.ui.screen.UserScreen;
import com.selrifen.v5.ui.screen.UserSupportScreen;
import com.selrifen.v5.ui.screen.dialog.DialogScreen;
import com.selrifen.v5.ui.screen.dialog.StorageDialogScreen;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class BaseActivity extends AppCompatActivity {

    private String TAG = "BaseActivity";
    /**
     * Holds this activity; used for Util conversions and inside the share callbacks.
     */
    private Context context;
    private FrameLayout com_gamota_container;
    private RelativeLayout com_gamota_base_view;
    private RelativeLayout com_gamota_btn_close_float_view;
    private ImageButton com_gamota_btn_close_float;
    private GamotaPreferencesHelper preferenceHelper;
    /**
     * Stays -1 until openScreenAbout reads the "tabHostCurentItem" extra or an EventBus
     * "UserCurrentTab" post updates it; onBackPressed on the UserAbout screen finishes only when
     * it is 0, 1 or 5.
     */
    private int tabHostCurentItem = -1;
    private int tabLayoutCurrentItem = 0;
    /**
     * Raw alert JSON from the "jsonStringData" extra, set only by the popup openers; it stays null
     * for other screens, so forceAlert and forceCheckUpdate then do nothing.
     */
    private String dataAlert;
    /**
     * Screen key from the "fragment" extra; initLayout calls equals on it, so launching without
     * that extra throws before any screen is shown.
     */
    private String fragment;
    LogReceiptHelper db;



    /**
     * Read in the share callbacks, which report a share result only when the stored "isLogin" flag
     * is true.
     */
    private EncryptedPreferences encryptedPreferences;
    private NetworkOperator networkOperator;

    /**
     * Non-null only after openPaymentView registers it, which tells onDestroy whether there is a
     * receiver to unregister.
     */
    private ClosePaymentViewReceiver closePaymentViewReceiver;


    /**
     * The order matters: screen size and the fragment key must be set before initLayout, and the
     * preferences and callbackManager must exist before showFragment, because the share modes use
     * both as soon as they start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_gamota_activity_main);
        context = this;

        networkOperator = NetworkOperator.getInstance().init(context);
        db = new LogReceiptHelper(context);

        // Registers so that @Subscriber methods such as onUserCurrentTab receive EventBus posts
        // while this activity exists; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Touches outside the window do not finish the activity, so closing goes only through the
        // back key, the close button or the screens themselves.
        setFinishOnTouchOutside(false);
        // Fills screenW and screenH, which every sizing branch in initLayout reads.
        getScreenSize();
        // The stored language is applied before any screen fragment is created.
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(this);
        String lang = preferenceHelper.getLang();
        setLanguage(lang);

        fragment = getIntent().getStringExtra("fragment");
        initLayout();

        encryptedPreferences = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword("thisisverysecure")
                .build();

        FacebookSdk.sdkInitialize(this);
        // The share dialogs register their callbacks with this manager, and onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        showFragment();
    }

    /**
     * Every close path goes through here, so each one plays the same slide animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.com_gamota_slide_from_right, R.anim.com_gamota_slide_to_left);
    }

    /**
     * Receives EventBus posts tagged "UserCurrentTab" so the back-press rule for UserAbout sees
     * the tab the user is on now.
     */
    @Subscriber(tag = "UserCurrentTab")
    private void onUserCurrentTab(int item) {
        tabHostCurentItem = item;
    }

    /**
     * Sets the window size, gravity, container margins and close button for the current screen
     * key, then applies them to the window in one step at the end.
     */
    private void initLayout() {
        com_gamota_container = findViewById(R.id.com_gamota_container);
        com_gamota_base_view = findViewById(R.id.com_gamota_base_view);
        com_gamota_btn_close_float_view = findViewById(R.id.com_gamota_btn_close_float_view);
        com_gamota_btn_close_float = findViewById(R.id.com_gamota_btn_close_float);

        com_gamota_btn_close_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The floating close button shows only on the UserAbout screen.
        if (fragment.equals("UserAbout")) {
            com_gamota_btn_close_float_view.setVisibility(View.VISIBLE);
        }else{
            com_gamota_btn_close_float_view.setVisibility(View.GONE);
        }

        // Starts with no right margin; only the UserAbout branch raises it, to 13dp.
        setMarginRightLayout(0);
        // A copy of the window attributes; changes take effect only when setAttributes runs below.
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // Popup screens get a half-transparent container (alpha 128 of 255) and take their size
        // from a "popupSize" object in the JSON. For example, on a 1920x1080 screen,
        // {"width":800,"height":600} gives an 800x600 window, while a width of 2000 or 0 falls
        // back to 1920x1080. Empty JSON also gives full screen. JSON without "popupSize", or
        // without any of the image, fullscreen or slide keys, leaves the window size unchanged,
        // and so does malformed JSON, since its exception is only printed.
        if(fragment.equals("FullscreenWebViewAlert") || fragment.equals("AlertImage") || fragment.equals("PopupSlide") ) {
            com_gamota_container.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            com_gamota_container.getBackground().setAlpha(128); //0....255

            try {
                String jsonStringData = getIntent().getStringExtra("jsonStringData");
                if (!TextUtils.isEmpty(jsonStringData)) {
                    JSONObject jsonObject = new JSONObject(jsonStringData);
                    if (jsonObject.has("image") || jsonObject.has("fullscreen") || jsonObject.has("slide")) {
                        if(jsonObject.has("popupSize")) {
                            String popupSize = jsonObject.getString("popupSize");
                            // getString returns the nested object's text, which is parsed again
                            // here, so "popupSize" may be either a JSON object or a string holding
                            // one.
                            JSONObject popupSizeObject = new JSONObject(popupSize);

                            int width = popupSizeObject.getInt("width");
                            int height = popupSizeObject.getInt("height");
                            if(width>0 && height > 0 && width <= screenW && height <= screenH) {
                                params.width = width;
                                params.height = height;
                            }else{
                                params.width = screenW;
                                params.height = screenH;
                            }
                        }
                    }
                }else{
                    params.width = screenW;
                    params.height = screenH;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (fragment.equals("UserAbout")) {
            // A side panel pinned to the top left at full height. With screenW 1920, the right
            // padding is 384px, one fifth of the width. A tap that reaches the base view itself,
            // such as on that padding, closes the panel.
            setMarginRightLayout(13);
            params.height = screenH;
            params.width = screenW - Util.convertDPToPixels(this, 0);
            int padding = screenW/5;
            com_gamota_base_view.setPadding(0,0, padding,0);
            com_gamota_base_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        } else if (fragment.equals("LoadingFragment")) {
            // The window is 100dp shorter and 200dp narrower than the screen, and the container
            // sits inside 30dp side and 20dp top and bottom margins; AlertDialogFragment uses the
            // same numbers.
            params.height = screenH - Util.convertDPToPixels(this, 100);;
            params.width = screenW  - Util.convertDPToPixels(this, 200);;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) com_gamota_container.getLayoutParams();
            layoutParams.setMargins(Util.convertDPToPixels(this, 30),
                    Util.convertDPToPixels(this, 20),
                    Util.convertDPToPixels(this, 30),
                    Util.convertDPToPixels(this, 20));
            com_gamota_container.setLayoutParams(layoutParams);

        }else if(fragment.equals("StorageDialogFragment")){
            // Same shape as the loading window, but 80dp shorter than the screen, with 70dp side
            // margins and 10dp top and bottom margins.
            params.height = screenH - Util.convertDPToPixels(this, 80);
            params.width = screenW  - Util.convertDPToPixels(this, 200);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) com_gamota_container.getLayoutParams();
            layoutParams.setMargins(Util.convertDPToPixels(this, 70),
                    Util.convertDPToPixels(this, 10),
                    Util.convertDPToPixels(this, 70),
                    Util.convertDPToPixels(this, 10));
            com_gamota_container.setLayoutParams(layoutParams);

        } else if (fragment.equals("AlertDialogFragment")) {
            params.height = screenH - Util.convertDPToPixels(this, 100);
            params.width = screenW  - Util.convertDPToPixels(this, 200);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) com_gamota_container.getLayoutParams();
            layoutParams.setMargins(Util.convertDPToPixels(this, 30),
                    Util.convertDPToPixels(this, 20),
                    Util.convertDPToPixels(this, 30),
                    Util.convertDPToPixels(this, 20));
            com_gamota_container.setLayoutParams(layoutParams);

        }  else if (fragment.equals("BrowserFragment")) {
            params.height = screenH;
            params.width = screenW ;

        }  else {
            // Other screens get a 16:9 window capped at 315dp tall. At density 2.0 that is 630px;
            // on a 1080px-high screen the window becomes 630 tall and 1120 wide. If 315dp is not
            // below the screen height, the window fills the screen instead and the container keeps
            // a 30dp margin on every side.
            int max =Util.convertDPToPixels(this, 315);
            if(max < screenH) {
                params.height = max;
                // 16:9 aspect ratio
                params.width = (int) (params.height * 1.77777777778);
            }else{
                params.height = screenH;
                params.width = screenW ;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) com_gamota_container.getLayoutParams();
                layoutParams.setMargins(Util.convertDPToPixels(this, 30),
                        Util.convertDPToPixels(this, 30),
                        Util.convertDPToPixels(this, 30),
                        Util.convertDPToPixels(this, 30));
                com_gamota_container.setLayoutParams(layoutParams);
            }
        }

        // The UserAbout panel sticks to the top left corner; every other window is centred.
        if (fragment.equals("UserAbout")) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            params.gravity = Gravity.CENTER;
        }

        getWindow().setAttributes(params);
    }

    /**
     * Sets only the right margin, given in dp, and zeroes the other three.
     */
    private void setMarginRightLayout(int marginRight) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) com_gamota_container.getLayoutParams();
        params.setMargins(0, 0, Util.convertDPToPixels(context, marginRight), 0);
        com_gamota_container.setLayoutParams(params);
    }

    /**
     * Picks the screen by re-reading the "fragment" extra. A key with no case here, such as
     * "Entry", adds no fragment and leaves the container empty, although onBackPressed still
     * reacts to it.
     */
    private void showFragment() {

        String selectedFragment = getIntent().getStringExtra("fragment");
        fragment = selectedFragment;
        switch(selectedFragment){
            case "UserAbout": openScreenAbout(); break;
            case "LoginFragment": openScreenLogin(); break;
            case "RegisterFragment": openScreenRegister(); break;
            case "BrowserFragment": browserFragment(); break;
            case "ChoosePayment": choosePaymentFragment(); break;
            case "AlertDialogFragment": alertDialogFragment(); break;
            case "AlertImage": openScreenAlertImage(); break;
            case "ShareLinkFacebook": openScreenShareLinkFacebook(); break;
            case "UserInfo": openScreenUserInfo(); break;
            case "SupportPayment": supportFragment(); break;
            case "WebViewAlert": openScreenAlertWebview(); break;
            case "FullscreenWebViewAlert": openScreenAlertFullScreen(); break;
            case "Alert": openScreenAlertNative(); break;
            case "PopupSlide": openScreenPopupSlide(); break;
            case "UserPayment": openPaymentView(); break;
            case "StorageDialogFragment": storageDialogFragment(); break;
            case "LoadingFragment": loadingFragment(); break;
            case "NoFragment": openScreenShare(); break;
        }
    }

    private void openScreenLogin() {
        replaceFragment(LoginScreen.newInstance());
    }

    private void openScreenRegister() {
        replaceFragment(RegisterScreen.newInstance());
    }

    private void setLanguage(String lang) {
        Util.setLanguage(context, lang);
    }

    /**
     * Tab positions default to 0 when absent; this overwrites the -1 start value of
     * tabHostCurentItem before the first EventBus update.
     */
    private void openScreenAbout() {
        tabHostCurentItem = getIntent().getIntExtra("tabHostCurentItem", 0);
        tabLayoutCurrentItem = getIntent().getIntExtra("tabLayoutCurrentItem", 0);
        String packageId = getIntent().getStringExtra("packageID");
        replaceFragment(UserScreen.NewInstance(tabHostCurentItem, packageId, tabLayoutCurrentItem));
    }

    /**
     * The receiver is registered before the payment screen is added, so a "cl_pmv_ac" broadcast
     * sent by that screen can close the activity.
     */
    private void openPaymentView() {

        closePaymentViewReceiver = new ClosePaymentViewReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cl_pmv_ac");
        LocalBroadcastManager.getInstance(this).registerReceiver(closePaymentViewReceiver,
                filter);

        String packageId = getIntent().getStringExtra("packageID");
        replaceFragment(UserGooglePaymentScreen.NewInstance(packageId));
    }

    /**
     * Shares the image at the "filePath" extra only when Util.totalRam reports more than 1000.
     * Otherwise it shows an error toast and the activity stays open over a transparent container.
     */
    private void openScreenShare() {
        com_gamota_container.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        String path = getIntent().getStringExtra("filePath");
        if (Util.totalRam(this) > 1000) {
            doShareFacebook(path);
        } else {
            ErrorNotifier.showErrorToast(this, "Device bạn đang thiếu RAM!");
        }
    }

    /**
     * Same RAM gate as openScreenShare, but shares the link from the "url" extra.
     */
    private void openScreenShareLinkFacebook() {
        com_gamota_container.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        String url = getIntent().getStringExtra("url");
        if (Util.totalRam(this) > 1000) {
            doShareLinkFacebook(url);
        } else {
            ErrorNotifier.showErrorToast(this, "Device bạn đang thiếu RAM!");
        }
    }

    private void openScreenUserInfo() {
        boolean isForceUpdate = getIntent().getBooleanExtra("isForceUpdate", false);
        replaceFragment(UserForceUpdateScreen.NewInstance(isForceUpdate));
    }

    /**
     * The popup openers store the JSON in dataAlert so back presses can later apply its button
     * rules.
     */
    private void openScreenPopupSlide() {
        dataAlert = getIntent().getStringExtra("jsonStringData");
        String actionType = getIntent().getStringExtra("actionType");
        replaceFragment(PopupSlideScreen.newInstance(dataAlert,actionType));
    }

    private void openScreenAlertImage() {
        dataAlert = getIntent().getStringExtra("jsonStringData");
        String actionType = getIntent().getStringExtra("actionType");
        replaceFragment(PopupImageScreen.NewInstance(dataAlert,actionType));
    }

    private void openScreenAlertNative() {
        dataAlert = getIntent().getStringExtra("jsonStringData");
        String actionType = getIntent().getStringExtra("actionType");
        replaceFragment(PopupScreen.NewInstance(dataAlert,actionType));
    }

    private void openScreenAlertWebview() {
        dataAlert = getIntent().getStringExtra("jsonStringData");
        String actionType = getIntent().getStringExtra("actionType");
        replaceFragment(PopupWebviewScreen.NewInstance(dataAlert,actionType));
    }

    private void openScreenAlertFullScreen() {
        dataAlert = getIntent().getStringExtra("jsonStringData");
        String htmlData = getIntent().getStringExtra("htmlData");
        String actionType = getIntent().getStringExtra("actionType");
        replaceFragment(PopupFullScreenScreen.NewInstance(dataAlert,actionType, htmlData));
    }

    private void browserFragment() {
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        boolean canClose = getIntent().getBooleanExtra("canClose",false);
        replaceFragment(BrowserScreen.NewInstance(url, title, canClose));
    }

    /**
     * This reads the extra "packageId", with a lowercase d, while the about and payment screens
     * read "packageID".
     */
    private void choosePaymentFragment() {
        String packageId = getIntent().getStringExtra("packageId");
        String packageInfo = getIntent().getStringExtra("packageInfo");
        replaceFragment(ChoosePaymentScreen.NewInstance(packageId, packageInfo));
    }

    private void supportFragment() {
        replaceFragment(new UserSupportScreen());
    }

    private void loadingFragment() {
        replaceFragment(new LoadingScreen());
    }

    private void alertDialogFragment() {
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        replaceFragment(DialogScreen.NewInstance(title, message));;
    }

    private void storageDialogFragment() {
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        replaceFragment(StorageDialogScreen.NewInstance(title, message));;
    }

    /**
     * Replaces whatever screen sits in the container; commit runs the transaction asynchronously,
     * not at once.
     */
    private void replaceFragment(Fragment fragment) {

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.com_gamota_container, fragment)
                .commit();
    }

    // Screen Size Pixel
    private int screenW;
    private int screenH;
    /**
     * Values are in pixels from the resources' display metrics, read once in onCreate; later size
     * changes do not update them.
     */
    private void getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;
    }


    /**
     * Decides whether a back press may close an alert. With native JSON,
     * {"button":{"ok":0,"cancel":0}} keeps the alert open, while any other ok and cancel values,
     * or a missing one of the two, close it. An empty button string, a missing "button" key or
     * malformed JSON also keep it open, the latter two through the caught JSONException. With
     * webview JSON, only "cancel" equal to 1 closes it. JSON with neither key does nothing.
     */
    private void forceAlert(){

        if(!TextUtils.isEmpty(dataAlert)) {
            try {
                JSONObject jsonObject = new JSONObject(dataAlert);
                if(jsonObject.has("native")) {
                    String dataNative = jsonObject.getString("native");

                    if (dataNative != null) {
                        JSONObject jsonObjectNative = new JSONObject(dataNative);
                        String jsonStringButton = jsonObjectNative.getString("button");
                        if (!TextUtils.isEmpty(jsonStringButton)) {
                            JSONObject jsonObjectButton = new JSONObject(jsonStringButton);
                            if (jsonObjectButton.has("ok") && jsonObjectButton.has("cancel")) {
                                int ok = jsonObjectButton.getInt("ok");
                                int cancel = jsonObjectButton.getInt("cancel");
                                if (ok == 0 && cancel == 0) {//force
                                }else{
                                    finish();
                                }
                            }else{
                                finish();
                            }
                        }
                    }
                }else if(jsonObject.has("webview")) {
                    String dataWebview = jsonObject.getString("webview");
                    if(!TextUtils.isEmpty(dataWebview)) {
                        JSONObject jsonObjectWebview = new JSONObject(dataWebview);
                        if(jsonObjectWebview.has("button")){
                            String button = jsonObjectWebview.getString("button");
                            if(!TextUtils.isEmpty(button)) {
                                JSONObject jsonObjectButton = new JSONObject(button);
                                if(jsonObjectButton.has("cancel") && jsonObjectButton.getInt("cancel") == 1){
                                    finish();
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For the check-update alert, a back press closes the alert when the native button object has
     * a "cancel" key, whatever its value; in every other case it stays open.
     */
    private void forceCheckUpdate(){

        if(!TextUtils.isEmpty(dataAlert)) {
            try {
                JSONObject jsonObject = new JSONObject(dataAlert);
                if(jsonObject.has("native")) {
                    String dataNative = jsonObject.getString("native");

                    if (dataNative != null) {
                        JSONObject jsonObjectNative = new JSONObject(dataNative);
                        String jsonStringButton = jsonObjectNative.getString("button");
                        if (!TextUtils.isEmpty(jsonStringButton)) {
                            JSONObject jsonObjectButton = new JSONObject(jsonStringButton);
                            if (jsonObjectButton.has("cancel")) {
                                finish();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * super is not called, so the default back action never runs and each screen key decides on
     * its own. A null key ignores the press. "Entry" posts CloseEntryFragment and then finishes
     * through the last branch.
     */
    @Override
    public void onBackPressed() {
        if(fragment != null) {
            if (fragment.equals("Entry")) {
                EventBus.getDefault().post(true, "CloseEntryFragment");
            }

            if (fragment.equals("Alert")) {
                // For the Alert screen, the "actionType" extra must be present, because equals is
                // called on it.
                String actionType = getIntent().getStringExtra("actionType");
                if(actionType.equals("check-update")){
                    forceCheckUpdate();
                }else {
                    forceAlert();
                }

            }else if (fragment.equals("UserAbout")) {
                if (tabHostCurentItem == 0 || tabHostCurentItem == 1 || tabHostCurentItem == 5)
                    finish();

            } else if (fragment.equals("WebViewAlert")) {
                forceAlert();

            }else if (fragment.equals("LoadingFragment")) {

            }else {
                // The login screen posts CloseLoginViewSuccess with an empty payload before
                // closing.
                if (fragment.equals("LoginFragment")) {
                    EventBus.getDefault().post("","CloseLoginViewSuccess");
                }
                finish();
            }
        }
    }

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * The share dialog returns its result here, and callbackManager sends it on to the callback
     * registered in doShareFacebook or doShareLinkFacebook.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
     */
    private Bitmap getBitmap(String nameFileSave) {
        File imgFile = new  File(nameFileSave);
        String pathImage = imgFile.getAbsolutePath();
        return BitmapFactory.decodeFile(pathImage);
    }

    /**
     * Each of the three outcomes finishes the activity. Success and error are reported to
     * sdkCallback only when the user is logged in and the callback is set, while a cancel is not
     * reported. If ShareDialog.canShow rejects photo content, no dialog opens and the activity
     * stays open.
     */
    private void doShareFacebook(String filePath) {
        shareDialog = new ShareDialog(this);

        Bitmap image = getBitmap(filePath);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();

        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (encryptedPreferences.getBoolean("isLogin", false)) {
                    GMOUserLoginResult userLoginResult = Util.createLoginResult(context, encryptedPreferences);
                    if (SelriFen.getInstance().sdkCallback != null) {
                        Log.e("GMO_FACEBOOK_CALLBACK","done");
                        SelriFen.getInstance().sdkCallback.onShareFacebookSuccess(userLoginResult);
                    }
                }
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("GMO_FACEBOOK_CALLBACK","error");
                if (encryptedPreferences.getBoolean("isLogin", false)) {
                    GMOUserLoginResult userLoginResult = Util.createLoginResult(context, encryptedPreferences);
                    if (SelriFen.getInstance().sdkCallback != null)
                        SelriFen.getInstance().sdkCallback.onShareFacebookFail(userLoginResult);
                }
                finish();
            }
        });

        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(content);
        }
    }

    /**
     * Works like doShareFacebook but shares a link built from the url, and the link content is
     * built only when ShareDialog.canShow allows link shares.
     */
    private void doShareLinkFacebook(String url) {
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (encryptedPreferences.getBoolean("isLogin", false)) {
                    GMOUserLoginResult userLoginResult = Util.createLoginResult(context, encryptedPreferences);
                    if (SelriFen.getInstance().sdkCallback != null) {
                        Log.e("GMO_FACEBOOK_CALLBACK", "done");
                        SelriFen.getInstance().sdkCallback.onShareFacebookSuccess(userLoginResult);
                    }
                }
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("GMO_FACEBOOK_CALLBACK","error");
                if (encryptedPreferences.getBoolean("isLogin", false)) {
                    GMOUserLoginResult userLoginResult = Util.createLoginResult(context, encryptedPreferences);
                    if (SelriFen.getInstance().sdkCallback != null) {
                        SelriFen.getInstance().sdkCallback.onShareFacebookFail(userLoginResult);
                    }
                }
                finish();
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(linkContent);
        }

    }

    /**
     * Registered only in payment mode. On a "cl_pmv_ac" broadcast it notifies sdkCallback, if set,
     * and then finishes the activity unless it is already finishing.
     */
    private class ClosePaymentViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction()!=null && intent.getAction().equals("cl_pmv_ac")) {
                if (SelriFen.getInstance().sdkCallback != null) {
                    SelriFen.getInstance().sdkCallback.onClosePaymentView();
                }
                if(BaseActivity.this != null && !BaseActivity.this.isFinishing()){
                    finish();
                }
            }
        }
    }
    /**
     * The unregister call sits in a try block that swallows any exception it throws, so onDestroy
     * carries on past it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(closePaymentViewReceiver!=null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(closePaymentViewReceiver);
            }catch (Exception e){}
        }
    }
}

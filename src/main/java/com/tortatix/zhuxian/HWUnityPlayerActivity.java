package com.tortatix.zhuxian;

import android.content.Intent;
import android.os.Bundle;

import com.tortatix.zhuxian.backgrounddownload.BackgroundDownloadManager;
import com.tortatix.zhuxian.notification.NotificationHelper;
import com.wm.shh.zx.HWSDKService;
import com.wm.shh.zx.SDKService;

/**
 * The game's launcher activity. It starts what Unity's calls need (the SDK bridge, local
 * notifications, background downloads) and passes the screen-record consent (request 15001) on to
 * ScreenRecordService.
 */
public class HWUnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new HWSDKService().init(this);
        NotificationHelper.getInstance().init(this);
        BackgroundDownloadManager.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15001) {
            SDKService.instance.screenRecordService.onActivityResult(resultCode, data);
        }
    }
}

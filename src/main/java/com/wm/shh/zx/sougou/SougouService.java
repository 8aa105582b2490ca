/*
 * Bridges Unity to a speech recorder and audio player: Unity calls the static methods, and replies
 * go back through UnitySendMessage to the PlatformListener object. The constructor must run first,
 * since it fills the static activity, recognizer core and callback listener that StartRecording,
 * StopRecording and CancleRecording use. Recording starts only after the microphone permission is
 * granted. Recorded audio is read back from the compressed buffer in CommonUtils.
 */
package com.wm.shh.zx.sougou;

import android.app.Activity;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.utils.CommonUtils;
import com.unity3d.player.UnityPlayer;
import com.tortatix.zhuxian.permissions.PermissionRequest;
import com.tortatix.zhuxian.permissions.PermissionsHelper;
import com.tortatix.zhuxian.permissions.PermissionsInit;

/**
 * 搜狗语音识别接口
 *
 * Unity主动调用：
 * GetAudioBufferLength
 * GetAudioBuffer
 * GetSpeexDuration
 * CancleRecording
 * StartRecording
 * StopRecording
 * PlayAudioBuffer
 *
 * Android主动调用：
 * OnSougouSpeechError
 * OnSougouSpeechResult
 * OnSougouSpeechCancel
 * OnSougouSpeechPlayerDidFinishPlaying
 */

public class SougouService {

    private static Activity _activity;
    private static CoreControl sgCoreControl;
    private static sgOutsideCallListener outsideCallListener;

    public SougouService(Activity activity) {
        _activity = activity;
        // 初始化搜狗语音识别核心，缓存目录使用应用的 files 目录
        sgCoreControl = new CoreControl(0, 5, 0, 1, 5, 0, 1, 0, 2, "",
                activity, false, activity.getApplicationContext().getFilesDir().getAbsolutePath()+"/", false,
                activity.getApplicationContext().getFilesDir().getAbsolutePath()+"/",20,false,true,30);
        // One listener instance is reused for every recording session.
        outsideCallListener = new sgOutsideCallListener();

    }

    public static void PlayAudioBuffer(byte[] audioData)
    {
        // The completion callback is registered before playback starts, so Unity gets the finish
        // notice for this clip.
        CommonUtils.init(() -> UnityPlayer.UnitySendMessage("PlatformListener", "OnSougouSpeechPlayerDidFinishPlaying", ""));
        CommonUtils.playAudio(audioData);
    }

    public static void StartRecording()
    {
        PermissionRequest micPermissionRequest = PermissionsInit.getMicPermissionRequset();
        PermissionsHelper.getInstance()
                .request(_activity, micPermissionRequest)
                .subscribe(granted -> {
                    if (granted) {
                        //监听语音回调
                        sgCoreControl.setRecognizingListener(outsideCallListener);
                        sgCoreControl.startListening();
                    } else {
                        //拒绝时回调
                        UnityPlayer.UnitySendMessage("PlatformListener","OnSougouSpeechCancel","");
                    }
                });
    }

    public static void StopRecording()
    {
        sgCoreControl.stopListening();
        // A result notice carrying a single space is sent only when compressed audio exists; Unity
        // then reads it with GetAudioBuffer.
        if(GetAudioBufferLength() > 0) {
            UnityPlayer.UnitySendMessage("PlatformListener", "OnSougouSpeechResult", " ");
        }
    }

    public static void CancleRecording()
    {
        // 先停止录音，再取消本次识别
        sgCoreControl.stopListening();
        sgCoreControl.cancelListening();
    }

    public static int GetAudioBufferLength()
    {
        byte[] audioData = CommonUtils.getCompressedAudioData();
        return audioData.length;
    }

    public static byte[] GetAudioBuffer()
    {
        return CommonUtils.getCompressedAudioData();
    }

    public static double GetSpeexDuration(int size)
    {
        // Divides in float and widens to double: a size of 3200 gives 2.0, and 800 gives 0.5.
        return size / 1600.0f;
    }
}

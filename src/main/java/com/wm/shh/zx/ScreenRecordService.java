/*
 * Records the screen and microphone to an MP4 in the device's DCIM media collection using
 * MediaProjection and MediaRecorder. beginScreenRecord asks for microphone permission and then
 * opens the system capture-consent screen. Recording starts only when onActivityResult receives
 * RESULT_OK: it gets the projection, stores the display size and density, prepares the recorder,
 * attaches a virtual display to the recorder's surface and starts it. isRecording turns true when
 * consent is requested and is cleared by a refusal, a failed prepare or stopScreenRecord.
 */
package com.wm.shh.zx;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.tortatix.zhuxian.permissions.PermissionRequest;
import com.tortatix.zhuxian.permissions.PermissionsHelper;
import com.tortatix.zhuxian.permissions.PermissionsInit;

import java.io.File;
import java.io.IOException;

public class ScreenRecordService {



    /**
     * Static, so each new instance replaces the Activity used by every instance.
     */
    private static Activity _activity;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private int screenWidth;
    private int screenHeight;
    private int screenDpi;
    private boolean isRecording = false;
    private DisplayMetrics metrics;


    /**
     * getRealMetrics gives the full physical display size including system bars. It is read once
     * here, so a later rotation is not reflected.
     */
    ScreenRecordService(Activity activity){
        _activity = activity;
        mediaRecorder = new MediaRecorder();
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    }

    void beginScreenRecord() {

        PermissionRequest micPermissionRequset =  PermissionsInit.getMicPermissionRequset();
        PermissionsHelper.getInstance()
                .request(_activity, micPermissionRequset)
                .subscribe(granted -> {

                    // The permission result arrives asynchronously; if it is denied, nothing
                    // happens and the caller is not told.
                    if (granted) {
                        if (!isRecording) {
                            startScreenCapture();
                            // Set as soon as the consent screen is launched, so a second begin
                            // while it is open is ignored.
                            isRecording = true;
                        }
                    }
                });
    }
    void stopScreenRecord() {
        // Teardown order: the recorder is stopped and reset so initRecorder can configure it
        // again, then the projection stops and the virtual display is released.
        if (isRecording) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaProjection.stop();
            virtualDisplay.release();
            isRecording = false;
        }
    }
    private void startScreenCapture() {
        mediaProjectionManager = (MediaProjectionManager) _activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // Nothing records until this class's onActivityResult is given the outcome of this
        // request.
        _activity.startActivityForResult(captureIntent, 15001);
    }

    private void setConfig(int width, int height, int dpi)
    {
        screenWidth = width;
        screenHeight = height;
        screenDpi = dpi;
    }

    /**
     * prepare in initRecorder must come first, since getSurface is only valid after it. start
     * comes after the display is attached. A failed prepare stops the projection instead.
     */
    private void startRecord()
    {
        if (!initRecorder()) {
            mediaProjection.stop();
            isRecording = false;
            return;
        }
        createVirtualDisplay();
        mediaRecorder.start();
    }

    private void createVirtualDisplay() {
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", screenWidth, screenHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    private boolean initRecorder() {
        // MediaRecorder needs its sources set before the output format, and the format before the
        // output file, encoders and size; prepare comes last.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        String fileName = System.currentTimeMillis() + ".mp4";
        String path = Environment.DIRECTORY_DCIM;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");
        // On Android Q and later the file goes into DCIM through RELATIVE_PATH. Earlier versions
        // set an absolute DCIM path in DATA, and only when external storage is mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            values.put(MediaStore.MediaColumns.RELATIVE_PATH,path);

        }else{
            if (  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                values.put(MediaStore.MediaColumns.DATA, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + fileName);
            }

        }

        Uri uri = _activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        try {
            // The recorder writes through a read-write file descriptor for the new media entry.
            mediaRecorder.setOutputFile(_activity.getContentResolver().openFileDescriptor(uri, "rw").getFileDescriptor());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rounds each dimension down to an even number, as 4:2:0 H.264 video requires: 1081
        // becomes 1080. createVirtualDisplay runs later and reuses these rounded values, so the
        // display matches the encoder size.
        screenWidth = screenWidth / 2 * 2;
        screenHeight = screenHeight / 2 * 2;


        //设置视频录制的分辨率
        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        //设置视频图像的编码格式
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        //设置音频的编码格式
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //设置视频图像的比特率
        mediaRecorder.setVideoEncodingBitRate(5242880);
        //设置视频的帧率，每秒30帧
        mediaRecorder.setVideoFrameRate(30);
        // A failed prepare resets the recorder and returns false, so startRecord does not start it.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.reset();
            return false;
        }
        return true;
    }

    public void onActivityResult(int resultCode, Intent data) {
        // A refused consent clears isRecording so a later begin can ask again.
        if (resultCode != Activity.RESULT_OK) {
            isRecording = false;
            return;
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
            startRecord();
        }
    }

}

/*
 * Records microphone audio to an AAC ADTS file and plays audio files back for the game, keeping at
 * most one MediaRecorder and one MediaPlayer. Starting either again releases the previous instance
 * first. Recording waits for an asynchronous microphone permission result, so a StopRecord that
 * arrives before the grant finds no recorder and does nothing. Playback completion and errors are
 * pushed to the Unity object AndroidHelper, and the other player methods do nothing, or return 0,
 * while no player exists.
 */
package com.wm.shh.zx;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.tortatix.zhuxian.permissions.PermissionRequest;
import com.tortatix.zhuxian.permissions.PermissionsHelper;
import com.tortatix.zhuxian.permissions.PermissionsInit;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class GoodVoiceService
{
    private MediaPlayer mMediaPlayer;
    private MediaRecorder mMediaRecorder;
    /**
     * Set true once playback starts and cleared only by StopPlay; completion and errors leave it
     * unchanged.
     */
    private boolean mIsVoicePlaying;

    private static final String TAG = "GoodVoiceService";

    GoodVoiceService() {
        mMediaPlayer = null;
        mMediaRecorder = null;
        mIsVoicePlaying = false;
    }

    /**
     * The grant arrives in the subscribe callback; if permission is denied, nothing is recorded
     * and no message is sent.
     */
    void StartRecord(Activity activity, String path) {
        PermissionRequest request = PermissionsInit.getMicPermissionRequset();

        PermissionsHelper.getInstance().request(activity, request).subscribe(granted -> {
            if (granted) {
                if (null != mMediaRecorder) {
                    mMediaRecorder.release();
                }
                mMediaRecorder = new MediaRecorder();
                // MediaRecorder needs this order: source, output format, file and encoder, then
                // prepare and start. On any exception the recorder is released and the field
                // cleared, so a later StopRecord returns early.
                try {
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    mMediaRecorder.setOutputFile(path);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            }
        });
    }

    /**
     * Returns immediately when no recording is active; otherwise stops, releases and clears the
     * recorder so the next StartRecord builds a new one.
     */
    void StopRecord() {
        if (null == mMediaRecorder) {
            return;
        }

        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    void StartPlay(String path) {
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();

        // Completion and error listeners are attached to the fresh player before its data source
        // is set.
        SetMediaPlayerListener();

        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mIsVoicePlaying = true;
        } catch (IOException e) {
            Log.e(TAG, "play fail");
            mMediaPlayer.release();
            mMediaPlayer = null;
            UnityPlayer.UnitySendMessage("AndroidHelper", "OnTheVoicePlayerError",
                    "{\"what\":" + MediaPlayer.MEDIA_ERROR_UNKNOWN + ",\"extra\":" + MediaPlayer.MEDIA_ERROR_IO + "}");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Starts playback when the current player reports prepared, and marks it playing only while
     * SDKService.instance is set.
     */
    void SetOnPreparedListener() {
        if (null == mMediaPlayer)
            return;

        mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
            try {
                mediaPlayer.start();

                if (null != SDKService.instance) {
                    mIsVoicePlaying = true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        });
    }

    public void StopPlay() {
        if (null == mMediaPlayer) {
            return;
        }

        mIsVoicePlaying = false;
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    void SetLooping(boolean enabled) {
        if (null == mMediaPlayer) {
            return;
        }
        mMediaPlayer.setLooping(enabled);
    }

    void PausePlay() {
        if (null == mMediaPlayer) {
            return;
        }

        mMediaPlayer.pause();
    }

    void ContinuePlay() {
        if (null == mMediaPlayer) {
            return;
        }
        mMediaPlayer.start();
    }

    /**
     * Current position in milliseconds, or 0 when no player exists.
     */
    int GetCurrentPosition() {
        if (null == mMediaPlayer) {
            return 0;
        }
        return mMediaPlayer.getCurrentPosition();
    }

    void GetDuration() {
        if (null == mMediaPlayer) {
            return;
        }
        // The duration in milliseconds goes to Unity as a plain number string instead of being
        // returned.
        UnityPlayer.UnitySendMessage("AndroidHelper", "OnTheVoicePlayerGetDuration", mMediaPlayer.getDuration() + "");
    }

    private void SetMediaPlayerListener() {
        SetOnPlayerCompletionListener();
        SetOnPlayerErrorListener();
    }

    private void SetOnPlayerCompletionListener() {
        if (null == mMediaPlayer) {
            return;
        }

        mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
            UnityPlayer.UnitySendMessage("AndroidHelper", "OnTheVoicePlayerComplete", "");
        });
    }

    private void SetOnPlayerErrorListener() {
        if (null == mMediaPlayer) {
            return;
        }

        // Returning false tells MediaPlayer the error was not handled, so it also calls the
        // completion listener; the game then receives OnTheVoicePlayerComplete after
        // OnTheVoicePlayerError.
        mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("what", what);
                jsonObject.put("extra", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("AndroidHelper", "OnTheVoicePlayerError", jsonObject.toString());
            return false;
        });
    }
}

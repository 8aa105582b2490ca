/*
 * Receives recognizer callbacks and passes only errors on to Unity; every other callback is left
 * empty.
 */
package com.wm.shh.zx.sougou;

import android.os.Bundle;

import com.evrovan.speech.listener.OutsideCallListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class sgOutsideCallListener implements OutsideCallListener {

    @Override
    public void onError(int error) {
        // The error code is sent as its decimal string, so 3 arrives as "3".
        UnityPlayer.UnitySendMessage("PlatformListener", "OnSougouSpeechError", String.valueOf(error));
    }

    @Override
    public void onBufferReceived(short[] buffer) {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onQuitQuietly(int error) {

    }

    @Override
    public void onClientClick(int index) {

    }

    @Override
    public void onClientUpdate(int index, int i) {

    }

    @Override
    public void onClientChoose(int index, int i) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech(String hasVoice) {
    }

    @Override
    public void onEndOfSpeech(byte[] finalData) {
    }

    /**
     * Recognition results are not passed on; StopRecording is what tells Unity that audio is
     * ready.
     */
    @Override
    public void onResults(List<List<String>> results) {
    }

    @Override
    public void onPartResults(List<List<String>> results) {
    }
}

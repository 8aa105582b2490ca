/*
 * Tests the voice recorder and player, the screen recorder and SoundTouch WAV processing that
 * Unity reaches through call. The services keep their recorders and players in private fields, so
 * field reads them by reflection and the tests check their state through Robolectric shadows.
 * beforeLaunch grants RECORD_AUDIO to the application. The SoundTouch test writes a one-second 441
 * Hz mono tone and runs it through the call twice. framesAndCycles then measures each output's
 * length and cycle count.
 */
package com.wm.shh.zx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Unity's voice, screen-record and SoundTouch calls. */
@RunWith(RobolectricTestRunner.class)
public class MediaCallsTest extends UnityTestBase {
    @Override
    protected void beforeLaunch() {
        // Recording needs RECORD_AUDIO, so it is granted on the application in beforeLaunch.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField ignores inherited fields, so for any SDKService the field is looked up
        // on SDKService itself; other owners use their runtime class.
        Field f = (owner instanceof SDKService ? SDKService.class : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void theVoiceRecordsAndPlaysAFile() throws Exception {
        String path = new File(activity.getFilesDir(), "voice.aac").getPath();
        call("TheVoiceStartRecord", path);
        Object voice = field(SDKService.instance, "goodVoiceService");
        // The recorder is read after the start call, which set it up.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(voice, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        call("TheVoiceStopRecord", "");
        // Stopping releases the recorder, so a later recording needs a new one.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is added in creation order, so players.get(0) belongs to the
        // first StartPlay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registering media info for the path lets the shadow player load it and report 3000 ms as
        // its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        call("TheVoiceStartPlay", path);
        call("TheVoiceGetDuration", "");
        assertEquals("3000", sent("OnTheVoicePlayerGetDuration"));
        call("TheVoicePausePlay", "");
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        call("TheVoiceContinuePlay", "");
        // Advancing the main looper three seconds takes the resumed player to its 3000 ms end, and
        // completion is sent to Unity with an empty message.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals("", sent("OnTheVoicePlayerComplete"));
        // Playing again lets the first player go.
        call("TheVoiceStartPlay", path);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        call("TheVoiceStopPlay", "");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void screenRecordStartsOnConsentAndStops() throws Exception {
        // The app targets SDK 29, where a projection needs no callback.
        AppCompatCallbacks.install(new long[]{269849258L}, new long[0]);
        // The same recorder object is checked across both consent attempts and the stop.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(SDKService.instance.screenRecordService, "mediaRecorder"));
        call("beginScreenRecord", "");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // 15001 is the request code the consent result comes back with.
        assertEquals(15001, consent.requestCode);
        // A cancelled consent leaves the recorder in its initial state.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());

        // A cancel leaves the next call free to ask again.
        call("beginScreenRecord", "");
        consent = shadowOf(activity).getNextStartedActivityForResult();
        Binder projection = new Binder();
        // attachInterface makes queryLocalInterface return a default IMediaProjection, so this
        // Binder can be passed as the granted projection token.
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The recorder writes to a valid file descriptor, not a path.
        assertTrue(recorder.getOutputFileDescriptor().valid());
        call("stopScreenRecord", "");
        // Stopping resets the recorder to its initial state rather than releasing it, which keeps
        // it usable for the next recording.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
    }

    @Test
    public void soundTouchChangesPitchAndTempo() throws Exception {
        File src = new File(activity.getFilesDir(), "tone.wav");
        // 44100 samples at a 44100 Hz rate make one second of audio.
        int n = 44100;
        // A 44-byte header plus 2 bytes for each 16-bit mono sample.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. It is followed by a 16-byte fmt chunk: PCM
        // format 1, 1 channel, rate n, byte rate 2n, block align 2, 16 bits. The data chunk size
        // is 2n.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(n).putInt(2 * n).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // 441 Hz over one second gives 441 full sine cycles at amplitude 10000.
            wav.putShort((short) (10000 * Math.sin(2 * Math.PI * 441 * i / n)));
        }
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(wav.array());
        }
        File dest = new File(activity.getFilesDir(), "out.wav");
        // The prefix is left open so each call appends its own last field and closing brace.
        String json = "{\"srcPath\":\"" + src + "\",\"savePath\":\"" + dest + "\",";

        // An octave up: as long as before, twice the cycles.
        call("SoundTouchProcessWav", json + "\"pitch\":12}");
        int[] out = framesAndCycles(dest);
        assertEquals(n, out[0]);
        assertEquals(882, out[1], 8.82);
        // Twice the tempo: half as long, the same pitch.
        call("SoundTouchProcessWav", json + "\"tempo\":2}");
        out = framesAndCycles(dest);
        assertEquals(n / 2, out[0]);
        assertEquals(220.5, out[1], 2.205);
    }

    private static int[] framesAndCycles(File wav) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 is the data size field of a 44-byte header; halving it gives 16-bit mono
        // frames.
        int frames = b.getInt(40) / 2, cycles = 0;
        for (int i = 1; i < frames; i++) {
            // A sample pair going from negative to non-negative marks one rising zero crossing,
            // one per sine cycle.
            cycles += b.getShort(44 + 2 * i - 2) < 0 && b.getShort(44 + 2 * i) >= 0 ? 1 : 0;
        }
        return new int[]{frames, cycles};
    }
}

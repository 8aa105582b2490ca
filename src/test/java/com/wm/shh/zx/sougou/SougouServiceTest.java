/*
 * Drives SougouService as Unity would, through its static calls and PlatformHelper, with a
 * microphone source fed by the test and a local speech server. Each test starts the server and a
 * permitted activity and installs a mic that gives one second of tone and then blocks. Two latches
 * order the threads: allRead opens when the recorder reads past the tone, and micReleased frees
 * that blocked read. tearDown releases the mic and checks that no RecognitionSession thread is
 * still alive. Replies are read from UnityPlayer.messages for the receiver PlatformListener.
 */
package com.wm.shh.zx.sougou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.evrovan.speech.standin.SpeechServer;
import com.tortatix.zhuxian.permissions.PermissionsHelper;
import com.unity3d.player.UnityPlayer;
import com.wm.shh.zx.PlatformHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** Unity's calls into SougouService, with the microphone fed by the test and the speech server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SougouServiceTest {
    private static final int RATE = 16000;
    /**
     * allRead opens on the first read after the tone; micReleased frees that read; reads counts
     * every read, including those after the tone.
     */
    private final CountDownLatch allRead = new CountDownLatch(1);
    private final CountDownLatch micReleased = new CountDownLatch(1);
    private final AtomicInteger reads = new AtomicInteger();
    private SpeechServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        server = SpeechServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only created; the tests then reach it through static calls.
        new SougouService(activity);
        // The mic gives one second of a tone (stereo, as the recorder asks), then holds its next
        // read until the test lets it go, as a real mic would until more sound came.
        int[] left = {2 * RATE};
        // left starts at 2 * RATE = 32000 shorts, one second of two channels at 16000 Hz; a read
        // of 4096 takes min(4096, left) and lowers left by that much.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                // The first read after the tone opens allRead and then blocks for up to 5 seconds
                // until micReleased opens.
                if (left[0] == 0) {
                    allRead.countDown();
                    await(micReleased);
                }
                // Once the tone is used up, each read returns the full size asked for, so reads
                // after the release still get samples.
                int n = left[0] == 0 ? size : Math.min(size, left[0]);
                left[0] -= left[0] == 0 ? 0 : n;
                for (int i = 0; i < n; i++) {
                    // i / 2 is integer division, so each left and right pair gets the same value;
                    // the wave has amplitude 8000 and restarts at i = 0 on every read.
                    data[offset + i] = (short) (8000 * Math.sin(i / 2 / 4.0));
                }
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        // Released first so that a recorder still blocked in a read can finish; only then can the
        // session thread end.
        micReleased.countDown();
        assertTrue(sessionEnded());
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void stopAnnouncesTheClipWithItsDuration() {
        record();
        assertTrue(sent("OnSougouSpeechResult"));
        int length = PlatformHelper._sgGetAudioBufferLength();
        assertTrue(length > 0);
        // The mic gave exactly one second of sound before blocking, so the clip length must come
        // to 1.0 second within 0.02.
        assertEquals(1.0, SougouService.GetSpeexDuration(length), 0.02);
    }

    @Test
    public void deniedPermissionCancelsAndRecordsNothing() {
        shadowOf(activity).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SougouService.StartRecording();
        ShadowLooper.idleMainLooper();
        // The denial is delivered by hand: once the looper has run, the permission fragment
        // exists, and its callback gets a denied result with request code 1.
        activity.getFragmentManager().findFragmentByTag(PermissionsHelper.FRAGMENT_TAG).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(sent("OnSougouSpeechCancel"));
        // No read at all shows the recorder never started.
        assertEquals(0, reads.get());
    }

    @Test
    public void cancelEndsTheSessionWithoutAResult() {
        SougouService.StartRecording();
        await(allRead);
        // the mic is still held: only the cancel can end the session
        SougouService.CancleRecording();
        // The messages are checked only after the session has ended, so a late result or error
        // would still be seen.
        assertTrue(sessionEnded());
        assertFalse(sent("OnSougouSpeechResult"));
        assertFalse(sent("OnSougouSpeechError"));
    }

    @Test
    public void playingAClipTellsUnityWhenItEnds() {
        record();
        // GetAudioBuffer gives the clip that record() left; playing it must end with a message to
        // Unity.
        SougouService.PlayAudioBuffer(SougouService.GetAudioBuffer());
        assertTrue(arrives("OnSougouSpeechPlayerDidFinishPlaying"));
    }

    @Test
    public void unreachableServerReportsTheError() {
        server.stop();
        // stop() clears the property, so it is set again to the stopped server's URL and uploads
        // go to a closed port.
        System.setProperty(SpeechServer.URL_PROPERTY, server.url());
        SougouService.StartRecording();
        assertTrue(arrives("OnSougouSpeechError"));
        // The third field is the message text; only the code sent is checked.
        assertEquals("14", message("OnSougouSpeechError")[2]);
        // Cleared here because the server's stop ran before the property was set again.
        System.clearProperty(SpeechServer.URL_PROPERTY);
    }

    /**
     * stop is called while the mic read is still held, and only then is the read freed so the
     * session can finish.
     */
    private void record() {
        PlatformHelper._sgStartRecording();
        await(allRead);
        PlatformHelper._sgStopRecording();
        micReleased.countDown();
    }

    /**
     * Returns the first matching message, unlike UnityTestBase.sent, which takes the last; it
     * locks the list because service threads add to it.
     */
    private static String[] message(String method) {
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals("PlatformListener") && m[1].equals(method)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean sent(String method) {
        return message(method) != null;
    }

    private static boolean arrives(String method) {
        // Polls every 50 ms up to 100 times, about 5 seconds, then checks once more.
        for (int i = 0; i < 100 && !sent(method); i++) {
            sleep(50);
        }
        return sent(method);
    }

    /**
     * Joins each live thread named RecognitionSession for up to 5 seconds; true when there is none
     * or each has ended.
     */
    private static boolean sessionEnded() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("RecognitionSession")) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                if (t.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fails the test if the latch does not open within 5 seconds; an interrupt also becomes an
     * AssertionError.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An interrupt during the pause fails the test as an AssertionError.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

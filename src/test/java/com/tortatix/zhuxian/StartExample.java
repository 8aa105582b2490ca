/*
 * Sets up a speech server, an SDK server pointed to by the prefs, granted permissions, a 3 GB
 * memory report and a tone-playing microphone, then replays a script against the game activity.
 * Each script line is split into a command, a first word and the rest, and dispatched to SDK
 * calls, SougouService methods found by reflection, or view actions on the top screen. After every
 * line, settle drives the main looper and keeps screens as an activity stack: started intents for
 * app classes are pushed, and finished screens are popped down to the first. describe and texts
 * turn the top screen or showing dialog into text, and shown keeps the last printout so each state
 * prints once.
 */
package com.tortatix.zhuxian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.speech.standin.SpeechServer;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.stub.SdkServer;
import com.wm.shh.zx.PlatformHelper;
import com.wm.shh.zx.SDKService;
import com.wm.shh.zx.sougou.SougouService;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the speech and SDK server stand-ins, launches
 * HWUnityPlayerActivity and plays Unity's part from the file that -Dstart.script names, one line
 * each ('#' starts a comment):
 *   SDKService.jniCall NAME [JSON]      PlatformHelper.jniCall NAME [TEXT]
 *   SougouService.METHOD [NUMBER]       (PlayAudioBuffer plays the last recording)
 *   tap VIEW_ID    type VIEW_ID TEXT    back    wait MILLISECONDS
 * It prints each UnitySendMessage (the Unity stand-in does), each value returned, each screen
 * the app starts outside itself, and the screen on top whenever it changes: the activity, its
 * fragments and the texts shown. The player grants the microphone and camera, and the microphone
 * hears a tone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * This is the activity stack, with the last entry on top; it must hold the first activity
     * before settle, top or find run.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Holds the last printed description, so settle prints the screen only when it differs.
     */
    private String shown = "";

    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script");
        if (script == null) {
            // fail throws, so no servers start without a script.
            fail("name Unity's part with -Dstart.script=FILE");
        }
        SpeechServer speech = SpeechServer.start();
        SdkServer sdk = new SdkServer("zhuxian-dev-key").start();
        GamotaPreferencesHelper.getInstance().init(RuntimeEnvironment.getApplication()).setDefaultDomain(sdk.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // A phone's memory: the SDK's share screen opens only over 1000 MB.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes is 3072 MB, above the 1000 MB the share screen needs.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Fills the buffer with a sine of amplitude 8000 whose phase restarts at each
                    // read and repeats about every 25 samples (8π).
                    data[offset + i] = (short) (8000 * Math.sin(i / 4.0));
                }
                try {
                    // Sleeps one millisecond per 32 samples, so a 1600-sample read takes about 50
                    // ms, pacing the recording roughly like a live microphone.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        screens.add(Robolectric.buildActivity(HWUnityPlayerActivity.class).setup());
        // The first settle opens any screens the launch activity starts and prints the opening
        // screen.
        settle(500);
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] word = line.split(" ", 3);
            // The rest after the first two words becomes arg, so "type editName Hello world" gives
            // word[1] "editName" and arg "Hello world"; a one-word line such as "back" gives "",
            // and "wait 500" gives "" too.
            String arg = word.length > 1 ? line.substring(word[0].length() + 1 + word[1].length()).trim() : "";
            if (word[0].equals("SDKService.jniCall")) {
                SDKService.jniCall(word[1], arg);
            } else if (word[0].equals("PlatformHelper.jniCall")) {
                System.out.println("= " + PlatformHelper.jniCall(word[1], arg));
            } else if (word[0].startsWith("SougouService.")) {
                // Only the first word after the method name is passed, as the number argument;
                // with no word it is null.
                callSougou(word[0].substring("SougouService.".length()), word.length > 1 ? word[1] : null);
            } else if (word[0].equals("tap")) {
                View view = find(word[1]);
                if (view != null) {
                    view.performClick();
                }
            } else if (word[0].equals("type")) {
                View view = find(word[1]);
                if (view != null) {
                    ((TextView) view).setText(arg);
                }
            } else if (word[0].equals("back")) {
                // back always goes to the activity on top, even while a dialog is showing.
                top().onBackPressed();
            } else if (word[0].equals("wait")) {
                // The script's wait and the 300 ms settle after every line run one after the
                // other.
                settle(Long.parseLong(word[1]));
            } else {
                System.out.println("? " + line);
            }
            settle(300);
        }
        ShadowAudioRecord.clearSource();
        sdk.stop();
        speech.stop();
    }

    private static void callSougou(String name, String arg) throws Exception {
        for (Method m : SougouService.class.getMethods()) {
            if (m.getName().equals(name)) {
                Class<?>[] types = m.getParameterTypes();
                // Methods are invoked statically: with no parameters they get no arguments, an int
                // parameter gets the parsed number, and any other first parameter gets
                // SougouService.GetAudioBuffer(), the last recording.
                Object value = m.invoke(null, types.length == 0 ? new Object[0]
                        : new Object[]{types[0] == int.class ? (Object) Integer.parseInt(arg) : SougouService.GetAudioBuffer()});
                if (m.getReturnType() != void.class) {
                    // byte[] results print only their length, so audio buffers do not flood the
                    // output.
                    System.out.println("= " + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
                }
                // The first public method with the name wins, so overloads after it are never
                // tried.
                return;
            }
        }
        // An unknown name is reported and the script carries on.
        System.out.println("? no SougouService." + name);
    }

    /** Runs the main thread for this long, opening the app's screens as they are started. */
    private void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Each step advances the looper clock by 10 ms and then also sleeps 10 ms of real
            // time, so both posted tasks and background threads get time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            // Every activity started during the step is drained: app classes are built and pushed,
            // and others, such as dialer or browser intents, are only printed.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Class<? extends Activity> screen = appActivity(next);
                if (screen == null) {
                    System.out.println("started outside the app: " + next);
                } else {
                    screens.add(Robolectric.buildActivity(screen, next).setup());
                }
            }
            // Finished screens are popped, pause, stop, destroy in that order, but the first one
            // always stays so top never runs on an empty list.
            while (screens.size() > 1 && top().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
            }
            Thread.sleep(10);
        }
        String now = describe();
        if (!now.equals(shown)) {
            System.out.print(now);
            shown = now;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        try {
            return intent.getComponent() == null ? null
                    : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(String idName) {
        // getIdentifier returns 0 for an unknown name, and then the framework's own ids such as
        // "button1" are tried.
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        if (id == 0) {
            id = top().getResources().getIdentifier(idName, "id", "android");
        }
        // A showing dialog covers the activity, so its views are searched first and the activity
        // is searched only when the dialog lacks the id.
        View view = dialog() != null ? dialog().findViewById(id) : null;
        view = view != null ? view : top().findViewById(id);
        if (view == null) {
            System.out.println("? no view " + idName + " on the screen");
        }
        return view;
    }

    /** The screen on top: activity, fragments, then each shown text or clickable view by id. */
    private String describe() {
        Activity activity = top();
        StringBuilder s = new StringBuilder("[screen] " + activity.getClass().getSimpleName());
        // Both framework and support fragments are listed, but only those whose view has been
        // created.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            s.append(fragment.getView() != null ? " / " + fragment.getClass().getSimpleName() : "");
        }
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                s.append(fragment.getView() != null ? " / " + fragment.getClass().getSimpleName() : "");
            }
        }
        s.append('\n');
        if (dialog() != null) {
            s.append("  [dialog]\n");
            // While a dialog is showing, only the dialog's views are listed, not the activity's
            // behind it.
            texts(dialog().getWindow().getDecorView(), s);
        } else {
            texts(activity.getWindow().getDecorView(), s);
        }
        return s.toString();
    }

    private static void texts(View view, StringBuilder s) {
        // A hidden view ends the walk for its whole subtree, since none of its children can be
        // shown.
        if (!view.isShown()) {
            return;
        }
        // A TextView counts if it has text or an id, so empty anonymous text views are skipped,
        // while an empty one with an id still prints with "".
        boolean text = view instanceof TextView && (((TextView) view).getText().length() > 0 || view.getId() != View.NO_ID);
        if (text || (view.isClickable() && view.getId() != View.NO_ID)) {
            // Views without an id print as "-"; only text views can reach this point without an
            // id.
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            s.append("  ").append(id).append(text ? " \"" + ((TextView) view).getText() + "\"" : " (button)").append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in layout order, depth first, so the printout follows the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }
}

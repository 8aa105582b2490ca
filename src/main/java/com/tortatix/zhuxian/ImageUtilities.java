/*
 * Links the gallery and Unity in both directions. pickImage adds a PickFragment with no view,
 * which starts the system picker, copies the chosen image to the given path, reports back through
 * UnitySendMessage and then removes itself. SaveImageToGallery inserts a MediaStore entry and
 * streams the file into it, removing the entry again if the copy fails. Both directions use the
 * shared copy helper.
 */
package com.tortatix.zhuxian;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The gallery: picking an image for the game, and saving one of the game's images into it. */
public class ImageUtilities {
    /**
     * The tag under which PickFragment is added to the activity's FragmentManager.
     */
    public static final String FRAGMENT_TAG = "ImageUtilities";

    /**
     * Opens the system picker for an image and copies the chosen one to the path Unity gives.
     * Unity then gets AndroidHelper.OnPickImage with that path, or "" when nothing was chosen.
     * A headless fragment receives the picker's result, so the activity has nothing to pass on.
     */
    public static void pickImage(Activity activity, String destPath) {
        PickFragment fragment = new PickFragment();
        fragment.destPath = destPath;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, where a plain commit would throw.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** Copies the image file at the path Unity gives into the gallery (Pictures). */
    public static void SaveImageToGallery(Activity activity, String path) {
        File file = new File(path);
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The MIME type follows the extension: ".png" in any case gives image/png, and anything
        // else is treated as JPEG.
        values.put(MediaStore.Images.Media.MIME_TYPE, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the entry is placed under Pictures; on older versions MediaStore
            // chooses where the file goes.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when no entry could be created; nothing is written then.
        if (uri == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the half-written entry so that no broken image stays in the gallery.
            resolver.delete(uri, null, null);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read signals the end of the stream; the caller owns both
        // streams and closes them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    public static class PickFragment extends Fragment {
        String destPath;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // destPath is a plain field, not an argument, so a PickFragment that the framework
            // recreates has none; it removes itself instead of starting the picker.
            if (destPath == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Request code 1 only has to be unique within this fragment, since the fragment
            // receives its own result.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Stays "" when the picker is cancelled, returns no URI, or the copy fails, which is
            // how Unity tells a failure from a path.
            String result = "";
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                File dest = new File(destPath);
                if (dest.getParentFile() != null) {
                    dest.getParentFile().mkdirs();
                }
                try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                    result = destPath;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The fragment's work ends with this result, so it removes itself before notifying
            // Unity.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            UnityPlayer.UnitySendMessage("AndroidHelper", "OnPickImage", result);
        }
    }
}

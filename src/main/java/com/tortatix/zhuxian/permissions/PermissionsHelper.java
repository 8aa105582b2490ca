/*
 * Checks runtime permissions and asks for the missing ones through a fragment with no view.
 * request only packages the activity and permissions. subscribe does the work on the UI thread,
 * either answering straight away or adding RequestFragment, which asks the system, removes itself
 * and passes one combined result to the callback.
 */
package com.tortatix.zhuxian.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * Asks for runtime permissions from any Activity. The answer comes on the main thread: true at
 * once when everything is granted already, else the user's answer (false on any denial). A
 * headless fragment receives the system's answer, so the activity has nothing to pass on.
 */
public class PermissionsHelper {
    public static final String FRAGMENT_TAG = "PermissionsHelper";
    private static PermissionsHelper instance;

    public static synchronized PermissionsHelper getInstance() {
        if (instance == null) {
            instance = new PermissionsHelper();
        }
        return instance;
    }

    public boolean isGranted(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Request request(Activity activity, PermissionRequest permissionRequest) {
        return new Request(activity, permissionRequest);
    }

    public interface Callback {
        void onResult(Boolean granted);
    }

    public class Request {
        private final Activity activity;
        private final PermissionRequest permissionRequest;

        Request(Activity activity, PermissionRequest permissionRequest) {
            this.activity = activity;
            this.permissionRequest = permissionRequest;
        }

        public void subscribe(Callback callback) {
            activity.runOnUiThread(() -> {
                // A single missing permission makes the whole array be asked for again, granted
                // ones included.
                for (String permission : permissionRequest.permissions) {
                    if (!isGranted(activity, permission)) {
                        RequestFragment fragment = new RequestFragment();
                        fragment.permissions = permissionRequest.permissions;
                        fragment.callback = callback;
                        activity.getFragmentManager().beginTransaction()
                                .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                        return;
                    }
                }
                callback.onResult(true);
            });
        }
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        Callback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // permissions and callback are plain fields, so a fragment the system recreates from
            // saved state arrives without them; it then removes itself and no answer is given.
            if (permissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The fragment removes itself in both outcomes, so the next subscribe adds a fresh
            // one.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onResult(granted);
            }
        }
    }
}

package com.selrifen.v5.libs.kayvannj;

import android.content.pm.PackageManager;

/** Runtime-permission requests and their answers. */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * One request: its code and what to run when every permission asked for was granted, or when
     * any was denied. Screens hand their permission results on to it.
     */
    public static final class PermissionRequestObject {
        private final int requestCode;
        private final Runnable onAllGranted;
        private final Runnable onAnyDenied;

        public PermissionRequestObject(int requestCode, Runnable onAllGranted, Runnable onAnyDenied) {
            this.requestCode = requestCode;
            this.onAllGranted = onAllGranted;
            this.onAnyDenied = onAnyDenied;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) {
                return;
            }
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    if (onAnyDenied != null) {
                        onAnyDenied.run();
                    }
                    return;
                }
            }
            if (grantResults.length > 0 && onAllGranted != null) {
                onAllGranted.run();
            }
        }
    }
}

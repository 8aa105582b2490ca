/*
 * Ready-made one-permission requests for recording audio and for the camera, to pass to
 * PermissionsHelper.request.
 */
package com.tortatix.zhuxian.permissions;

import android.Manifest;

public class PermissionsInit {
    public static PermissionRequest getMicPermissionRequset() {
        return new PermissionRequest(Manifest.permission.RECORD_AUDIO);
    }

    public static PermissionRequest getCameraPermissionRequset() {
        return new PermissionRequest(Manifest.permission.CAMERA);
    }
}

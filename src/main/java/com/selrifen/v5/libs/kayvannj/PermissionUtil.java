package com.selrifen.v5.libs.kayvannj;

/** Runtime-permission requests and their answers. */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * One request, to which a screen hands its permission results. Nothing in the SDK makes one
     * (LoginScreen's field stays null), so it holds no request of its own.
     */
    public static final class PermissionRequestObject {
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}

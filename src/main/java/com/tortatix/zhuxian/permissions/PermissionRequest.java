package com.tortatix.zhuxian.permissions;

/** The runtime permissions that one request asks for. */
public class PermissionRequest {
    final String[] permissions;

    public PermissionRequest(String... permissions) {
        this.permissions = permissions;
    }
}

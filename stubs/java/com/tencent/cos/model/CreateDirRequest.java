// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** Create the folder bucket/cosPath; bizAttr is the caller's own note on it. */
public class CreateDirRequest extends COSRequest {
    private String bizAttr;

    public void setBizAttr(String bizAttr) {
        this.bizAttr = bizAttr;
    }
}

// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** A created folder: ctime is its creation time in seconds. */
public class CreateDirResult extends COSResult {
    public long ctime;
}

// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.common;

/** The regions a client can talk to; the stand-in keeps each one's objects in its own folder. */
public enum COSEndPoint {
    COS_TJ, COS_SH
}

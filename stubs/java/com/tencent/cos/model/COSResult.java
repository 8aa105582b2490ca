// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** The answer to a request: code 0 for success, else an error code, with a message. */
public class COSResult {
    public int code;
    public String msg;
}

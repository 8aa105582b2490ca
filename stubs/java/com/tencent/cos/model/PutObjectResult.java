// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** A finished upload: access_url and url are where a download finds the object again. */
public class PutObjectResult extends COSResult {
    public String access_url;
    public String resource_path;
    public String url;
}

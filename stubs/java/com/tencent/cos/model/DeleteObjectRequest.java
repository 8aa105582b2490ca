// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** Delete the object bucket/cosPath. */
public class DeleteObjectRequest extends COSRequest {
}

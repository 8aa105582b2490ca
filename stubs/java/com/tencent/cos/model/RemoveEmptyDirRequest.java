// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** Remove the folder bucket/cosPath, which must be empty. */
public class RemoveEmptyDirRequest extends COSRequest {
}

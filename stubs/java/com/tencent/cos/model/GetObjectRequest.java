// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.model;

/** Download: the object at url (an upload's access_url) is copied to savePath. */
public class GetObjectRequest extends COSRequest {
    private final String url;
    private final String savePath;

    public GetObjectRequest(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }
}

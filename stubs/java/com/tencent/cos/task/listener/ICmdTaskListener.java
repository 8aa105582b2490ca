// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders (see COSClient).
package com.tencent.cos.task.listener;

import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;

/** Told how a request ended. */
public interface ICmdTaskListener {
    void onSuccess(COSRequest request, COSResult result);

    void onFailed(COSRequest request, COSResult result);
}

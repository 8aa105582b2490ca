// Stand-in for the AndroidUn7zip library's IExtractCallback (com.hzy.lib7z; its native library
// is not to be had): what Z7Extractor tells its caller while it unpacks an archive.
package com.hzy.lib7z;

public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long size);

    void onError(int errorCode, String message);

    void onSucceed();
}

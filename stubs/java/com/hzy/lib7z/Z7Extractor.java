// Stand-in for the AndroidUn7zip library's Z7Extractor (com.hzy.lib7z; its native library is not
// to be had): extractAsset copies the asset to a temporary file and unpacks it with
// commons-compress's SevenZFile, telling the callback the entry count, each entry and the end.
package com.hzy.lib7z;

import android.content.res.AssetManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7Extractor {
    /** The asset could not be read. */
    public static final int ERROR_OPEN_ASSET = 1;
    /** The archive is broken or an entry could not be written. */
    public static final int ERROR_EXTRACT = 2;

    /** Unpacks the 7z asset into outPath; returns 0 on success or the error code given to onError. */
    public static int extractAsset(AssetManager assetManager, String assetName, String outPath, IExtractCallback callback) {
        callback.onStart();
        File tmp;
        try (InputStream in = assetManager.open(assetName)) {
            tmp = File.createTempFile("asset", ".7z");
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            callback.onError(ERROR_OPEN_ASSET, e.toString());
            return ERROR_OPEN_ASSET;
        }
        try (SevenZFile archive = new SevenZFile(tmp)) {
            int count = 0;
            for (SevenZArchiveEntry ignored : archive.getEntries()) {
                count++;
            }
            callback.onGetFileNum(count);
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                File target = new File(outPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = archive.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                callback.onProgress(entry.getName(), entry.getSize());
            }
        } catch (IOException e) {
            callback.onError(ERROR_EXTRACT, e.toString());
            return ERROR_EXTRACT;
        } finally {
            tmp.delete();
        }
        callback.onSucceed();
        return 0;
    }
}

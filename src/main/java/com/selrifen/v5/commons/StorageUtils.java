/*
 * Reports the free space on the device's data partition and converts byte counts to whole
 * megabytes, either decimal (10^6 bytes) or binary (2^20 bytes).
 */
package com.selrifen.v5.commons;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {
    public static long getAvailableStorage(){
        try{
            String dataDirectory = Environment.getDataDirectory().getPath();
            StatFs dataDirStats = new StatFs(dataDirectory);

            // Free bytes equal block size times available blocks. For example, 4096 × 250000 gives
            // 1024000000.
            return dataDirStats.getBlockSizeLong() * dataDirStats.getAvailableBlocksLong();
        } catch(Exception e){
            e.printStackTrace();
            // -1 signals that the size could not be read, and callers must check for it before
            // converting.
            return -1;
        }
    }

    public static int bytesToMegabytesSI(long byteCount) {
        // The division is done on longs first, so the result is already truncated before the
        // double cast. For example, 1999999 gives 1.
        return (int)((double)(byteCount / 1000000L));
    }

    public static int bytesToMegabytes(long byteCount) {
        // The division happens in floating point and the int cast then truncates. For example,
        // 1572864 gives 1.5, which becomes 1.
        return (int)((double)(byteCount / 1048576.0));
    }
}

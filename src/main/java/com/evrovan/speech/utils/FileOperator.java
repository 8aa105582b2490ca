package com.evrovan.speech.utils;

import java.io.File;

public class FileOperator {

    /**
     * Makes the directory (with its parents when recursive). True when it exists afterwards, and
     * when mustBeNew, only if it did not exist before.
     */
    public static boolean createDirectory(String path, boolean recursive, boolean mustBeNew) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            return !mustBeNew;
        }
        return recursive ? dir.mkdirs() : dir.mkdir();
    }
}

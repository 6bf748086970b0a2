// Stand-in for Google's APK expansion downloader library (not served): where the expansion files
// are kept and what they are called.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    public static String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;

    // "main." or "patch.", version, ".", package name, ".obb"
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + EXP_PATH + c.getPackageName() + File.separator + fileName;
    }

    // true where the file is there with the given size; one of another size is deleted if asked
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists())
            return false;
        if (file.length() == fileSize)
            return true;
        if (deleteFileOnMismatch)
            file.delete();
        return false;
    }
}

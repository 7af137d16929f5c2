/*
 * Estimates whether the device is rooted from build tags and the presence of well-known su and
 * Superuser files. isRooted combines the checks with a short-circuiting OR, so once one returns
 * true the later checks and their debug logs are skipped.
 */
package com.velrovia.apps.android.conference.lib.logging;

import android.os.Build;

import java.io.File;

public class RootDetector {
    private static final String TAG = "RootDetector";

    private boolean hasTestKeys() {
        // A null Build.TAGS counts as no test keys.
        boolean test = Build.TAGS != null && Build.TAGS.contains("test-keys");
        if (test) {
            AppLogger.logDebug(TAG, "Contains Build Tag: test-keys");
        }
        return test;
    }

    private boolean hasSuperuserApk() {
        try {
            File file = new File("/system/app/Superuser.apk");
            boolean exist = file.exists();
            if (exist) {
                AppLogger.logDebug(TAG,
                        "Found file: /system/app/Superuser.apk");
            }
            return exist;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isUnsafeBuild() {
        return false;
    }

    private boolean hasSuBinary() {
        return fileExistsInSuPaths("su");
    }

    private static boolean fileExistsInSuPaths(String filename){
        String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"};
        boolean exist = false;
        File file;
        // Stops at the first of the eight directories that holds the file.
        for (String path : paths) {
            file = new File(path + filename);
            if (file.exists()) {
                AppLogger.logDebug(TAG, "Found file: " + path + filename);
                exist = true;
                break;
            }
        }
        return exist;
    }

    public boolean isRooted() {
        return (hasTestKeys() || hasSuperuserApk() || isUnsafeBuild() || hasSuBinary());
    }

}

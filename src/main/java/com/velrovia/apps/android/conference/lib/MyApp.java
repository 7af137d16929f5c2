package com.velrovia.apps.android.conference.lib;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.util.DeviceUtil;

/**
 * The application object. Code without a context of its own (logging, analytics, time zone
 * lookup, image cache) reaches resources and preferences through getInstance.
 */
public class MyApp extends Application {

    private static MyApp instance;

    /**
     * Null until Android has created the application and called onCreate.
     */
    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The stored user identifier of this installation (see DeviceUtil.getUserIdentifier). Parse
     * queries, log entries and the QR code all carry this value.
     */
    public String getDeviceInfo() {
        return DeviceUtil.getUserIdentifier(this);
    }

    /**
     * Manufacturer and model, for example "Google Pixel 7".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The versionName from the manifest, or "" if the package cannot be looked up.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logVerbose("MyApp", "No package info: " + e.getMessage());
            return "";
        }
    }

    /**
     * Package name and version name, for example "com.example.app 1.0.0". The loggers pass it to
     * Logentries as the name of the log.
     */
    public String getBuildInfo() {
        return getPackageName() + " " + getAppVersion();
    }
}

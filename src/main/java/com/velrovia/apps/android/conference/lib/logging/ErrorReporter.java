/*
 * Reports content and schedule problems through AppLogger's warning and severe paths, adding a
 * Crashlytics log line for content exceptions. ContentException is the checked exception type that
 * callers pass to logContentException.
 */
package com.velrovia.apps.android.conference.lib.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

public class ErrorReporter {

    public static void logContentError(String tag, String message) {
        String msg = "Content error " + message;
        // There is no privacy check here; sendWarningLog performs it before anything is sent.
        AppLogger.logTrace(tag, msg);
        AppLogger.sendWarningLog(tag, msg);
    }

    public static void logCorruptSchedule(String tag, String message) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        AppLogger.logVerbose(tag, "logCorruptSchedule " + message);
        AppLogger.sendWarningLog(tag, "logCorruptSchedule " + message);
    }

    public static void logContentException(String tag, ContentException ce) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
        // logCaughtException sends a severe Logentries line with the exception message, and the
        // Crashlytics log then records its toString.
        AppLogger.logCaughtException(tag, ce);
        FirebaseCrashlytics.getInstance().log(String.valueOf(ce));
    }

    public static class ContentException extends Exception {
        public ContentException(String message) {
            super(message);
        }
    }
}

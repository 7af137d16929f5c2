/*
 * Formats and dispatches diagnostic messages to Logentries and Firebase Crashlytics. Most public
 * methods first check the issues-privacy preference. Those that report remotely go through
 * sendErrorLog, sendSevereLog or sendWarningLog, each of which builds a JSON line with
 * buildLogEntry and writes it through a newly created LogentriesLogger. buildLogEntry starts from
 * Analytics.buildTrackingParams via toJsonParams, so log lines carry the same device, version and
 * conference fields as analytics events. Crash keys and Crashlytics log calls attach context to
 * later crash reports, and a few methods call into Analytics.trackLegacyEvent, which in turn uses
 * buildLogEntry.
 */
package com.velrovia.apps.android.conference.lib.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import java.io.IOException;
import java.util.Map;

import logentries.android.logger.LogentriesLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLogger {
    private static final String TAG = "AppLogger";

    protected static JSONObject toJsonParams(final String logClass,
                                             final String deviceInfo, final String deviceName,
                                             final String appVersion, final String conferenceKey)
            throws JSONException {
        // Starts from the shared tracking map so log lines and analytics events carry the same
        // five fields, including a fresh deviceTime.
        Map<String, String> params = Analytics.buildTrackingParams(deviceInfo,
                deviceName, appVersion, conferenceKey);

        JSONObject jsonParams = new JSONObject();
        for (String key : params.keySet()) {
            jsonParams.put(key, params.get(key));
        }
        return jsonParams;
    }

    private static String describeStackFrame(StackTraceElement stackFrame) {
        String className = stackFrame.getClassName();
        return className.substring(className.lastIndexOf(".") + 1) + "."
                + stackFrame.getMethodName() + "():"
                + stackFrame.getLineNumber();
    }

    /**
     * Returns the first non-empty value of message, then defaultMessage, then fixed text; logInfo
     * passes the class name as the default.
     */
    protected static String messageOrDefault(final String defaultMessage, final String message) {
        if (message != null && !message.isEmpty()) {
            return message;
        }

        if (defaultMessage != null && !defaultMessage.isEmpty()) {
            return defaultMessage;
        }

        return "No provided message.";
    }

    protected static String throwableMessage(final Throwable t) {
        if (t != null) {
            String message = t.getMessage();
            if (message != null && !message.isEmpty()) {
                return message;
            } else {
                // A throwable without a message falls back to toString, which gives at least its
                // class name.
                return t.toString();
            }
        }
        return "Throwable provided no message.";
    }

    protected static String buildLogEntry(String logType, String deviceInfo,
                                          String deviceName, String logClass, String type,
                                          String message, String appVersion, String conferenceKey) {
        try {
            JSONObject jsonParams = toJsonParams(logClass, deviceInfo, deviceName,
                    appVersion, conferenceKey);
            // Adds key logType mapped to type and message joined by "-", e.g. logType "log", type
            // "error", message "boom" adds "log":"error-boom".
            jsonParams.put(logType, type + "-" + message);
            return jsonParams.toString();
        } catch (JSONException e) {
            logCaughtException(TAG, e);
            // The fallback concatenates the parts with no separators, so a line is still produced
            // if JSON building fails.
            return logType + deviceInfo + deviceName + logClass + type + message;
        }
    }

    public static void logInfo(String className, String info) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        // A null or empty info is replaced by the class name.
        String message = messageOrDefault(className, info);
        logVerbose(className, message);
        sendErrorLog(className, message);
    }

    public static void logError(String className, Exception e) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
        // String.valueOf turns a null exception into the text "null" instead of throwing, and
        // sendSevereLog then handles null through throwableMessage.
        FirebaseCrashlytics.getInstance().log(String.valueOf(e));
        sendSevereLog(className, e);
    }

    public static void logErrorMessage(String className, String errorMessage) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
        FirebaseCrashlytics.getInstance().log(errorMessage);
        sendErrorLog(className, errorMessage);
    }

    public static void logDebug(String className, String message) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
    }
@SuppressWarnings("unused")
    public static void logExceptionMessage(String className, Exception ex) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        throwableMessage(ex);
    }

    public static void logVerbose(String className, String message) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
    }

    public static void logTrace(String className, String message){
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
    }
    protected static void sendErrorLog(String className, String logEntry) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        try {
            MyApp myApp = MyApp.getInstance();
            // Logger instance
            LogentriesLogger logger = LogentriesLogger.createInstance(myApp, false, true, false, null, 0, myApp.getBuildInfo(), true);
            String logMessage = buildLogEntry("log", myApp.getDeviceInfo(),
                    MyApp.getDeviceName(), className, "error", logEntry,
                    myApp.getAppVersion(), Analytics.getConferenceKey(myApp.getResources()));
            logger.log(logMessage);
        }catch(IOException e) {
            Log.e(className, "Logentries crashes the app with an invalid token", e);
        }
    }

    public static void logCaughtException(String className, Exception ex) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        logExceptionMessage(className, ex);
        // The severe line carries the throwable's message or, when that is empty, its toString.
        sendSevereLog(className, ex);
    }

    public static void logFirstTimeInstalled(String className, String message) {
        // The fixed "1" is the info sent with the legacy event named by message.
        String firstTime = "1";
        logDebug(className, message + "-" + firstTime);
        Analytics.trackLegacyEvent(className, message, firstTime);
    }

    public static void logDialogShown(String className, String dialogGroup,
                                      String dialogName) {
        String description = "Showed dialog: ";
        // dialogGroup must be non-null since isEmpty is called on it; group "Settings" with dialog
        // "Reset" gives "Showed dialog: Settings-Reset", and an empty group gives "Showed dialog:
        // Reset".
        if (!dialogGroup.isEmpty()) {
            description += dialogGroup + "-";
        }
        description += dialogName;

        logDebug(className, description);
        // The crash key is overwritten on each dialog, so a crash report shows the most recent
        // one.
        setCrashKey("Last UI Dialog", description);
    }

    public static void logWarning(String className, String message) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        logTrace(className, message);
        sendWarningLog(className, message);
    }
@SuppressWarnings("unused")
    public static void logOutOfMemory(String className,
                                      OutOfMemoryError exception, StackTraceElement stackFrame) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        String memoryWarning = "memoryWarning OutOfMemoryError: "
                + throwableMessage(exception) + " at "
                + describeStackFrame(stackFrame);
        logVerbose(className, memoryWarning);
        sendErrorLog(className, memoryWarning);
    }

    public static void logJailbreakStatus(String className, boolean jailbreak) {
        // Encoded as "1" or "0" for the deviceJailbroke legacy event.
        String jailbreakStatus = jailbreak ? "1" : "0";
        logDebug(className, jailbreakStatus);
        Analytics.trackLegacyEvent(className, "deviceJailbroke",
                jailbreakStatus);
    }

    protected static void sendSevereLog(String className, Exception ex) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        try {
            MyApp myApp = MyApp.getInstance();
            LogentriesLogger logger = LogentriesLogger.createInstance(myApp, false, true, false, null, 0, myApp.getBuildInfo(), true);
            // Same layout as sendErrorLog, with type "severe" and the throwable's message as the
            // text.
            String logMessage = buildLogEntry("log", myApp.getDeviceInfo(),
                    MyApp.getDeviceName(), className, "severe",
                    throwableMessage(ex), myApp.getAppVersion(),
                    Analytics.getConferenceKey(myApp.getResources()));
            logger.log(logMessage);
        }catch(IOException e) {
            Log.e(className, "Logentries crashes the app with an invalid token", e);
        }
    }

    protected static void sendWarningLog(String className, String message) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        try {
            MyApp myApp = MyApp.getInstance();
            LogentriesLogger logger = LogentriesLogger.createInstance(myApp, false, true, false, null, 0, myApp.getBuildInfo(), true);
            String logMessage = buildLogEntry("log", myApp.getDeviceInfo(),
                    MyApp.getDeviceName(), className, "warning", message,
                    myApp.getAppVersion(),
                    Analytics.getConferenceKey(myApp.getResources()));
            logger.log(logMessage);
        }catch(IOException e) {
            Log.e(className, "Logentries crashes the app with an invalid token", e);
        }
    }

    public static void setCrashKeyBoolean(String key, boolean value) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        // Crash keys are skipped entirely under the issues-privacy preference, like the log calls.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
@SuppressWarnings("unused")
    public static void setCrashKeyInt(String key, int value) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void logActivityEntered(String className, String intentInfo) {
        logDebug(className, intentInfo);
        // The key is replaced on each call, so only the latest entered activity appears in a crash
        // report.
        setCrashKey("Last entered activity", intentInfo);
    }

    public static void logActivityStopped(String className, String intentInfo) {
        logDebug(className, intentInfo);
        setCrashKey("Last stopped activity", intentInfo);
    }

    public static void setCrashKey(String key, String value) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}

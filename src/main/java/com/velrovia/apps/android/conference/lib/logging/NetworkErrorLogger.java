/*
 * Reports network failures as JSON lines to Logentries. buildNetworkErrorJson starts from the
 * shared tracking fields via AppLogger.toJsonParams and adds the error code, reason, url and
 * response body. logNetworkError writes that string directly with a newly created LogentriesLogger
 * rather than going through buildLogEntry. logNetworkErrorWithUri converts a URI to the string
 * form first.
 */
package com.velrovia.apps.android.conference.lib.logging;

import android.util.Log;

import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import java.io.IOException;
import java.net.URI;

import logentries.android.logger.LogentriesLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkErrorLogger {

    private static final String TAG = "NetworkErrorLogger";

    private static String buildNetworkErrorJson(String logClass,
                                                int errorCode, String reasonPhrase, String response, String url) {
        MyApp myApp = MyApp.getInstance();
        String deviceInfo = myApp.getDeviceInfo();
        String deviceName = MyApp.getDeviceName();
        String version = myApp.getAppVersion();
        String conferenceKey = Analytics.getConferenceKey(myApp
                .getResources());
        try {
            JSONObject json = AppLogger.toJsonParams(logClass, deviceInfo,
                    deviceName, version, conferenceKey);
            // log is always "NetworkError" and ErrorCode holds the int; a null reason, url or
            // response leaves its key out, since JSONObject.put removes the key for a null value.
            json.put("log", "NetworkError");
            json.put("ErrorCode", errorCode);
            json.put("ReasonPhrase", reasonPhrase);
            json.put("url", url);
            json.put("Response", response);
            return json.toString();
        } catch (JSONException e) {
            AppLogger.logCaughtException(TAG, e);
            // The fallback joins the raw values with no separators, so some text is still logged.
            return deviceInfo + deviceName + logClass + errorCode
                    + reasonPhrase + response + url;
        }
    }

    public static void logNetworkError(String networkClass, int errorCode,
                                       String reason, String response, String url, boolean debug) {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        String networkError = buildNetworkErrorJson(networkClass, errorCode,
                reason, response, url);
        AppLogger.logVerbose(networkClass, networkError);
        try {
            //Logger instance
            MyApp myApp = MyApp.getInstance();
            LogentriesLogger logger = LogentriesLogger.createInstance(myApp, false, true, false, null, 0, myApp.getBuildInfo(), true);
            // The JSON string is logged as built, without the "log" key wrapping that
            // buildLogEntry adds.
            logger.log(networkError);
        }catch(IOException e) {
            Log.e(networkClass, "Logentries crashes the app with an invalid token", e);
        }
    }

    public static void logNetworkErrorWithUri(String networkClass,
                                              int errorCode, String reason, String response, URI uri) {
        // A null URI becomes "", so the url field is still present in the JSON.
        logNetworkError(networkClass, errorCode, reason, response,
                uri != null ? uri.toString() : "", true);
    }
}

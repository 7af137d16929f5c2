/*
 * Performs the app's HTTP requests and resets local data when the configured app token changes.
 * openConnection sends every header from RequestHeaders and hands back a connection only for a 200
 * response. fetchBytes drains that connection into a byte array, and getImage unwraps images that
 * arrive as a JSON byte buffer. These fetch helpers return null instead of throwing on I/O
 * failure, so callers must check for null. The two static fields are shared by all callers: one
 * holds a database handle only while clearDatabase runs, and the other caches the version URL
 * after its first build.
 */
package com.velrovia.apps.android.conference.lib.network;

import android.content.Context;

import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.logging.NetworkErrorLogger;
import com.velrovia.apps.android.conference.lib.network.headers.RequestHeaders;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InternetHelper {

    private static ConferenceDao cachedDatabase;
    private static String cachedVersionUrl;

    /**
     * Clears, closes and then drops the handle, so each call starts from a fresh ConferenceDao.
     */
    private static void clearDatabase(Context context) {
        if (cachedDatabase == null) {
            cachedDatabase = new ConferenceDao(context);
        }
        cachedDatabase.clearAllTables();
        cachedDatabase.close();
        cachedDatabase = null;
    }

    /**
     * Checks whether the app token has changed.
     * <p/>
     * If so, the cached database is wiped and the stored settings are reset.
     *
     * @param context     App context
     * @param appSettings AppPreferences to pass in.
     */
    public static void checkConferenceChange(final Context context, final AppPreferences appSettings) {
        String token = RequestHeaders.getHeaders(context.getResources()).get("apptoken");
        // The stored token is compared with the one in the current request headers; a match means
        // the same conference, and nothing is reset.
        if (appSettings.getAppToken().equals(token)) {
            return;
        }
        AppLogger.logDebug("InternetHelper", "Old conference, cleaning db");
        clearDatabase(context);
        appSettings.setAppToken(token);
        appSettings.setDownloadFinished(false);
        appSettings.setFirstStart(true);
        appSettings.clearVersion();
        appSettings.setLanguages("");
        appSettings.clearSessionEvaluations(context);
        appSettings.clearEvaluationStatus();

        // The favourites setting can only be flipped, so it is toggled only when it is on, which
        // leaves it off.
        if (appSettings.isShowingOnlyFavorites()) {
            appSettings.toggleShowingOnlyFavorites();
        }
        appSettings.setConferenceFilter("");
        appSettings.setLanguageFilter("");
        appSettings.setTrackFilter("");

        Analytics.syncUserDeviceData("InternetHelper");
    }

    private static HttpURLConnection openConnection(Context context, URI uri) {
        final String LOG_TAG = "InternetHelper";
        AppLogger.logDebug(LOG_TAG, uri.toString());

        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);

            Map<String, String> headers = RequestHeaders.getHeaders(context.getResources());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // No request method is set, so the request uses HttpURLConnection's default, GET.
            connection.connect();

            // Prepare connection for reading content or log error and give up if the server response was unsatisfactory
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Response OK, returning connection for further reading
                return connection;
            } else {
                // Here we'll log error to see what (if anything) went wrong
                String errorMessage = "";
                // The error body is read only for logging; it can be null when the server sent
                // none.
                InputStream in = connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int b = in.read();
                    while (b >= 0) {
                        bos.write(b);
                        b = in.read();
                    }
                    in.close();
                    AppLogger.logDebug(LOG_TAG, bos.size() + " Bytes");
                    errorMessage = new String(bos.toByteArray(), "UTF-8");
                }

                AppLogger.logTrace(LOG_TAG, "Network connection failed with error message:" + errorMessage);
                NetworkErrorLogger.logNetworkErrorWithUri(LOG_TAG, responseCode, connection.getResponseMessage(), errorMessage, uri);
            }

        } catch (IOException e) {
            AppLogger.logExceptionMessage(LOG_TAG, e);
        }
        // Only a connection that is not handed back gets here; this also closes its error stream.
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }


    /**
     * Returns the whole response body, or null when the connection could not be opened, an I/O
     * error occurred or memory ran out.
     */
    private static byte[] fetchBytes(Context context, URI uri) {
        final String LOG_TAG = "InternetHelper";
        HttpURLConnection connection = null;
        try {
            connection = openConnection(context, uri);
            if (connection == null) {
                return null;
            }

            InputStream in = connection.getInputStream();
            if (in == null) {
                return null;
            }

            // -1 when the response names no content length
            long contentLength = connection.getContentLength();
            AppLogger.logDebug(LOG_TAG, "Content length: " + contentLength);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads one byte at a time until read() returns -1.
            int b = in.read();
            byte[] contentByteArray;
            while (b >= 0) {
                bos.write(b);
                b = in.read();
            }
            in.close();
            int byteCount = bos.size();
            AppLogger.logDebug(LOG_TAG, byteCount + " Bytes");
            contentByteArray = bos.toByteArray();

            // Verify the content length against the received bytes
            String message = "Content length didn't match received bytes: " + contentLength + ", " + byteCount;
            // A mismatch is only logged and the bytes are still returned. For example, a response
            // without a length header logs -1 against the real count.
            if (contentLength != byteCount) {
                AppLogger.logTrace(LOG_TAG, message);
            }

            return contentByteArray;
        } catch (OutOfMemoryError e) {
            AppLogger.logVerbose(LOG_TAG, "OOM in fetchBytes.");
            AppLogger.logOutOfMemory(LOG_TAG, e, Thread.currentThread().getStackTrace()[2]);
        } catch (IOException e) {
            AppLogger.logExceptionMessage(LOG_TAG, e);
        } finally {
            // Also closes a body stream that a failed read left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static byte[] extractImageBytes(byte[] binaryImage) {
        if (binaryImage != null) {
            try {
                // Accepts only the shape {"binaryImage":{"buffer":[...]}}; any other content, such
                // as raw image bytes, ends in the JSONException branch and yields null.
                return jsonArrayToBytes(new JSONObject(new String(binaryImage)).getJSONObject("binaryImage").getJSONArray("buffer"));
            } catch (JSONException e) {
                // Wasn't JSON, don't have to do anything.
            } catch (OutOfMemoryError e) {
                AppLogger.logVerbose("InternetHelper", "OOM in extractImageBytes.");
                AppLogger.logOutOfMemory("InternetHelper", e, Thread.currentThread().getStackTrace()[2]);
            }
        }
        return null;
    }

    private static byte[] jsonArrayToBytes(JSONArray json) throws JSONException {
        int size = json.length();
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each number is cast to a byte, keeping its low 8 bits; for example, 255 becomes -1
            // and 256 becomes 0.
            result[i] = (byte) json.getInt(i);
        }
        return result;
    }

    public static byte[] getImage(Context context, String location) {
        AppLogger.logDebug("InternetHelper", "Getting an image");
        byte[] imageBytes = fetchBytes(context, URI.create(location));
        byte[] unwrappedBytes = extractImageBytes(imageBytes);
        // Falls back to the raw response when it was not a wrapped buffer, and returns null only
        // when the fetch itself failed.
        return unwrappedBytes != null ? unwrappedBytes : imageBytes;
    }

    public static String getVersionUrl() {
        if (cachedVersionUrl == null) {
            // The URL is built once; a later change to the base URL system property is not picked
            // up. The path is appended directly, so the base URL must end with "/".
            cachedVersionUrl = ApiConstants.getBaseUrl() + ApiConstants.getVersionPath();
        }
        return cachedVersionUrl;
    }

}

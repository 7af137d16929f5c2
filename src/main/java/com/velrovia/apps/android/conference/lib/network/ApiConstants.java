/*
 * Supplies the API base URL, which the system property conference.api.baseUrl can override,
 * together with a fixed app token and the version endpoint path.
 */
package com.velrovia.apps.android.conference.lib.network;

public class ApiConstants {
    public static String getBaseUrl() {
        return System.getProperty("conference.api.baseUrl", "https://conference-api.example/api/");
    }

    public static String getAppToken() {
        return "YOUR_APP_TOKEN";
    }

    public static String getVersionPath() {
        return "getVersion";
    }
}

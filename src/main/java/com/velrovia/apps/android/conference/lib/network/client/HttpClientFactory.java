/*
 * Each call builds a new OkHttpClient whose only application interceptor is HeaderInterceptor.
 */
package com.velrovia.apps.android.conference.lib.network.client;

import okhttp3.OkHttpClient;

public class HttpClientFactory {
    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().add(new HeaderInterceptor());
        return builder.build();
    }
}

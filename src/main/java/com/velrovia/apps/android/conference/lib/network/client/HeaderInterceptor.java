/*
 * Adds the cached userid and apptoken headers plus a JSON accept header to every request, then
 * passes the rebuilt request down the chain.
 */
package com.velrovia.apps.android.conference.lib.network.client;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.velrovia.apps.android.conference.lib.network.headers.RequestHeaders;

import java.io.IOException;
import java.util.Map;

public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();
        // Passes null for Resources; once RequestHeaders has cached its map, that argument is not
        // read.
        Map<String, String> headers = RequestHeaders.getHeaders(null);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        requestBuilder.addHeader("accept", "application/json");
        return chain.proceed(requestBuilder.build());
    }
}

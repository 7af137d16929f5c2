package com.velrovia.apps.android.conference.lib.network.client;

import h.a0;
import h.g0;
import h.i0;

import com.velrovia.apps.android.conference.lib.network.headers.RequestHeaders;

import java.io.IOException;
import java.util.Map;

/**
 * Used for every request made by clients from HttpClientFactory. It adds the cached RequestHeaders
 * values and an accept value.
 */
public class HeaderInterceptor implements a0 {
    @Override
    public i0 intercept(a0.a_2 chain) throws IOException {
        g0 original = chain.request();
        g0.a_2 requestBuilder = original.g();
        // Passing null relies on RequestHeaders having been filled by an earlier call that had
        // real resources.
        Map<String, String> headers = RequestHeaders.getHeaders(null);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.a(entry.getKey(), entry.getValue());
        }
        requestBuilder.a("accept", "application/json");
        g0 request = requestBuilder.b();
        return chain.d(request);
    }
}

package com.velrovia.apps.android.conference.lib.network.client;

import h.d0;

public class HttpClientFactory extends d0 {
    public static d0 createHttpClient() {
        d0.b_2 builder = new d0.b_2();
        // Each call creates a new builder with its own HeaderInterceptor added.
        builder.c().add(new HeaderInterceptor());
        return builder.a();
    }
}

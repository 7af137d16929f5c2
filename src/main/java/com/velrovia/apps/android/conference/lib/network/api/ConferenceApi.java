/*
 * Declares the backend's GET endpoints for Retrofit, resolved against ApiConstants' base URL,
 * parsed by Gson into untyped objects and sent through HttpClientFactory's header-adding client.
 */
package com.velrovia.apps.android.conference.lib.network.api;

import com.velrovia.apps.android.conference.lib.network.ApiConstants;
import com.velrovia.apps.android.conference.lib.network.client.HttpClientFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public interface ConferenceApi {
    /**
     * Interface fields are implicitly static and final, so this Retrofit is built once, on first
     * use of the interface.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ApiConstants.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.createHttpClient())
            .build();

    @GET("getVersion")
    Call<Object> getVersion();

    @GET("all")
    Call<Object> getAllConferences();

    @GET("allMultiConference")
    Call<Object> getAllMultiConference();
}

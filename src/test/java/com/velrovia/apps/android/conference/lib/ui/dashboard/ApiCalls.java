package com.velrovia.apps.android.conference.lib.ui.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.network.api.ConferenceApi;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Waits until the app's Retrofit calls have all answered and their results, and any calls those
 * results started, have run on the main looper.
 */
final class ApiCalls {

	private ApiCalls() {
	}

	static void awaitNone() throws InterruptedException {
		final Dispatcher dispatcher = ((OkHttpClient) ConferenceApi.retrofit.callFactory()).dispatcher();
		for (int quiet = 0; quiet < 2; ) {
			StandInTestCase.waitFor(() -> dispatcher.runningCallsCount() == 0);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = dispatcher.runningCallsCount() == 0 ? quiet + 1 : 0;
		}
	}
}

package com.velrovia.apps.android.conference.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the local stand-in server (stubs/java/standin).
 * Retrofit, AsyncTask and loader results arrive on the paused main looper, so tests poll.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {

	@Before
	public void startStandIn() throws Exception {
		StandInServer.start();
		forgetConference();
	}

	/** Each Robolectric sandbox (e.g. native graphics) has its own server class; only one can bind. */
	@After
	public void stopStandIn() throws Exception {
		forgetConference();
		StandInServer.stop();
	}

	/** ConferenceRepository keeps the first conference it loads for the whole JVM. */
	public static void forgetConference() throws Exception {
		Field conference = ConferenceRepository.class.getDeclaredField("conference");
		conference.setAccessible(true);
		conference.set(ConferenceRepository.getInstance(), null);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}
}

/*
 * Opens a downloaded dashboard, clicks tiles and reads the intents recorded by ShadowActivity. The
 * logo and tickets tiles start ACTION_VIEW intents for URLs from the imported data and the plist,
 * and the Twitter tile starts TwitterActivity. The second test has StandInServer serve /api/all
 * with past dates, so the dashboard treats the conference as started.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.ui.twitter.TwitterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

/**
 * Dashboard tiles that open outside targets (logo, tickets) or the Twitter screen, and the
 * tickets tile hiding once the conference has started.
 */
public class DashboardTilesTest extends StandInTestCase {

	@Test
	public void logoTicketsAndTwitterTilesOpenTheirTargets() throws Exception {
		DashboardActivity activity = downloadedDashboard();
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.logo).performClick();
		Intent website = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		// The same UTM-appended website URL that the import stores.
		assertEquals("http://127.0.0.1/democonf?utm_source=democonf_app", website.getDataString());

		assertEquals(View.VISIBLE, activity.findViewById(R.id.tickets_layout).getVisibility());
		activity.findViewById(R.id.tickets_layout).performClick();
		Intent tickets = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tickets.getAction());
		assertEquals("http://127.0.0.1/democonf/tickets", tickets.getDataString());

		activity.findViewById(R.id.twitter_layout).performClick();
		// Unlike the other tiles, this one opens an in-app screen rather than a URL.
		assertEquals(TwitterActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startedConferenceHidesTicketsAndWelcomes() throws Exception {
		String all = new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
		// The replacements match the sample's exact start and end strings; if those change, the
		// body stays as before and the assertions below fail.
		StandInServer.setBody("/api/all", all.replace("2027-05-10T07:00:00.000Z", "2026-01-10T07:00:00.000Z")
				.replace("2027-05-12T16:00:00.000Z", "2026-01-12T16:00:00.000Z"));
		DashboardActivity activity = downloadedDashboard();

		assertEquals(View.GONE, activity.findViewById(R.id.tickets_layout).getVisibility());
		String countdown = ((TextView) activity.findViewById(R.id.countdown_textView)).getText().toString();
		// Once the start is past, a welcome line takes the place of the remaining-time line.
		assertEquals("10th – 12th January 2026\nWelcome to DemoConf 2026!", countdown);
	}

	private static DashboardActivity downloadedDashboard() throws Exception {
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ApiCalls.awaitNone();
		// Confirms the download finished before any tile is clicked.
		assertTrue(activity.findViewById(R.id.schedule_layout).getVisibility() == View.VISIBLE);
		return activity;
	}
}

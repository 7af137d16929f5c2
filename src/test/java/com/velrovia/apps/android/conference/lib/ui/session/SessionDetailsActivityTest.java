/*
 * Robolectric tests for SessionDetailsActivity, with static helpers that
 * SessionDetailsEvaluationTest reuses. load clears the stored conference and writes fresh JSON
 * into the database. open starts the activity for a session id and waits until the header is
 * visible. The first test checks the shown fields, the speakers list and its click-through, and
 * that the favourite persists. The second varies session URLs and checks the share text against
 * the 140-character limit.
 */
package com.velrovia.apps.android.conference.lib.ui.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.speakers.SpeakerDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SessionDetailsActivityTest extends StandInTestCase {

	@Test
	public void showsSessionWithSpeakersAndStoresFavourite() throws Exception {
		load(sampleJson());
		SessionDetailsActivity activity = open("session-03");
		assertEquals("Hands-on: Kotlin Coroutines", text(activity, R.id.sessionDetailTitle));
		assertEquals("Workshop", text(activity, R.id.sessionDetailTrack));
		assertTrue(text(activity, R.id.sessionDetailLocation).contains("Lab 1 (2)"));
		assertTrue(text(activity, R.id.sessionDetailTime).endsWith(" / 2:00 PM - 4:00 PM")); // conference zone
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionDetailTime).getVisibility());
		// The image URL is kept as the view's tag, so the test compares against the tag.
		assertEquals("http://127.0.0.1/images/type-workshop.png", activity.findViewById(R.id.sessionDetailImg).getTag());
		WebView description = activity.findViewById(R.id.sessionDetailDesc);
		// The description is loaded into the WebView as HTML data with a base URL, read back
		// through the shadow.
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Kotlin"));

		// Speakers are filled asynchronously, so the test waits until their layout becomes
		// visible.
		waitFor(() -> activity.findViewById(R.id.sessionDetailSpeakersLayout).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.sessionDetail_sectionTitle_speakers), text(activity, R.id.sessionDetailSpeakersTitle));
		ViewGroup speakers = activity.findViewById(R.id.sessionDetailSpeakersLayout);
		assertEquals(3, speakers.getChildCount()); // two speakers and a divider
		assertEquals("Alice Adams", ((TextView) speakers.getChildAt(0).findViewById(R.id.sessionSpeakerName)).getText().toString());
		// Child 2 is the second speaker, after the divider; clicking it starts
		// SpeakerDetailsActivity with that speaker's id in the "speakerID" extra.
		speakers.getChildAt(2).performClick();
		Intent speaker = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpeakerDetailsActivity.class.getName(), speaker.getComponent().getClassName());
		assertEquals("speaker-chen", speaker.getStringExtra("speakerID"));

		ToggleButton favourite = activity.findViewById(R.id.sessionDetailFavorite);
		// The toggle is set pressed before the click, as a touch would leave it; the favourite is
		// then checked in the database.
		favourite.setPressed(true);
		favourite.performClick();
		Cursor session = new ConferenceDao(activity).getSessionById("session-03");
		assertTrue(ConferenceDao.isFavorite(session));
		session.close();
		// A newly opened activity shows the favourite read back from the database.
		ToggleButton reopened = open("session-03").findViewById(R.id.sessionDetailFavorite);
		assertTrue(reopened.isChecked());
	}

	/** The 140-character rule: short texts stay whole, a long title is cut with an ellipsis, else dropped. */
	@Test
	public void shareTextKeepsTo140Characters() throws Exception {
		JSONObject json = new JSONObject(sampleJson());
		// Index 1 (session-02) gets an empty URL and index 5 (session-06) a long one.
		json.getJSONArray("sessions").getJSONObject(1).put("url", "");
		json.getJSONArray("sessions").getJSONObject(5).put("url", "http://127.0.0.1/democonf/sessions/session-06/prototyping-mit-papier");
		load(json.toString());

		// With no URL, session-02's text carries the @democonf handle in place of a link and fits
		// whole.
		assertEquals("Check out Becker's session: 'Design Systems im Alltag' Demo Conference 2027 in Berlin @democonf #democonf #democonf27",
				share("session-02"));
		// session-01's title is cut and ends with an ellipsis, so that the text is exactly 140
		// characters, as the next line checks.
		assertEquals("Check out Adams's session: 'Opening Key…' Demo Conference 2027 in Berlin http://127.0.0.1/democonf/sessions/session-01 #democonf #democonf27",
				share("session-01"));
		assertEquals(140, share("session-01").length());
		// With the long URL even a cut title would not fit, so the title and its colon are
		// dropped.
		assertEquals("Check out Evans's session Demo Conference 2027 in Berlin http://127.0.0.1/democonf/sessions/session-06/prototyping-mit-papier #democonf #democonf27",
				share("session-06"));
	}

	/**
	 * Opens the session, taps share and returns the text of the ACTION_SEND intent after checking
	 * its action and its text/plain type.
	 */
	private String share(String sessionId) throws Exception {
		SessionDetailsActivity activity = open(sessionId);
		activity.findViewById(R.id.actionbar_share_button).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	static String sampleJson() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
	}

	static void load(String json) throws Exception {
		// The stored conference is forgotten first, so the new JSON does not merge with earlier
		// data.
		forgetConference();
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(json));
	}

	static SessionDetailsActivity open(String sessionId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionDetailsActivity.class).putExtra("sessionid", sessionId);
		SessionDetailsActivity activity = Robolectric.buildActivity(SessionDetailsActivity.class, intent).setup().get();
		// The session loads asynchronously; the visible header shows that its data has arrived.
		waitFor(() -> activity.findViewById(R.id.sessionDetailHeader).getVisibility() == View.VISIBLE);
		return activity;
	}

	static String text(SessionDetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

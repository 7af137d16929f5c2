/*
 * Loads the sample conference JSON into the database and opens the speaker details screen for one
 * speaker. It checks the header fields, the bio, the picture tag and the session rows. It then
 * presses the favourite star and clicks a row. Finally it sends a second speaker to the
 * still-running activity through a new intent, checking that the screen is rebuilt rather than
 * added to. The isFavorite helper reads the stored flag back through ConferenceDao, so the
 * favourite assertions check what was persisted, not the button state.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SpeakerDetailsActivityTest extends StandInTestCase {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Walks the speaker's session cursor and keeps the favourite flag of the row whose uniqueId
	 * matches the given id; if no row matches, the result stays false. The loop never calls
	 * moveToFirst, so it reads from wherever the returned cursor is already positioned.
	 */
	private static boolean isFavorite(Context context, String speakerId, String sessionId) {
		Cursor sessions = new ConferenceDao(context).getSessionsBySpeaker(speakerId);
		boolean favorite = false;
		for (; !sessions.isAfterLast(); sessions.moveToNext()) {
			if (sessionId.equals(sessions.getString(sessions.getColumnIndex("uniqueId")))) {
				favorite = ConferenceDao.isFavorite(sessions);
			}
		}
		// The cursor is closed after the scan, so each call releases it before the next database
		// read.
		sessions.close();
		return favorite;
	}

	@Test
	public void showsSpeakerAndSessionsWithFavourites() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The sample file is read from a path relative to the test run's working directory and
		// decoded as UTF-8; putJsonInDatabase must report success before any screen is opened.
		String json = new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
		assertTrue(new ConferenceDownloader(context).putJsonInDatabase(json));

		Intent intent = new Intent(context, SpeakerDetailsActivity.class).putExtra("speakerID", "speaker-adams");
		ActivityController<SpeakerDetailsActivity> controller = Robolectric.buildActivity(SpeakerDetailsActivity.class, intent).setup();
		final SpeakerDetailsActivity activity = controller.get();
		final LinearLayout sessions = (LinearLayout) activity.findViewById(R.id.speakerDetailSessions);
		// Both the field checks and the row checks below read views that only hold data once the
		// session list has children, so the test waits for that first.
		waitFor(() -> sessions.getChildCount() > 0);

		assertEquals("Alice Adams", text(activity.getWindow().getDecorView(), R.id.speakerDetailName));
		assertEquals("Acme Apps", text(activity.getWindow().getDecorView(), R.id.speakerDetailCompany));
		WebView bio = (WebView) activity.findViewById(R.id.speakerDetailDesc);
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call; the bold markup
		// in it shows the bio is loaded as HTML rather than set as plain text.
		assertTrue(shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("<b>Alice Adams</b> works at Acme Apps."));
		ImageView image = (ImageView) activity.findViewById(R.id.speakerDetailImg);
		// The picture view is bound to the speaker's image URL (DrawableManager loads it).
		assertEquals("http://127.0.0.1/images/speaker-adams.png", image.getTag());

		// Three sessions by start date, with dividers between them.
		assertEquals("Sessions", text(activity.getWindow().getDecorView(), R.id.speakerDetailSessionsTitle));
		// Five children means three session rows with one divider between each pair, so the
		// sessions sit at indexes 0, 2 and 4.
		assertEquals(5, sessions.getChildCount());
		View first = sessions.getChildAt(0);
		View second = sessions.getChildAt(2);
		assertEquals("Opening Keynote: Building for Everyone", text(first, R.id.scheduleItemSessionTitle));
		assertEquals("Hands-on: Kotlin Coroutines", text(second, R.id.scheduleItemSessionTitle));
		// The row's own text is passed as the failure message, so a failed check prints what the
		// row actually held.
		assertTrue(text(second, R.id.row1text), text(second, R.id.row1text).contains("Clara Chen"));
		assertEquals("Closing Panel: Design meets Development", text(sessions.getChildAt(4), R.id.scheduleItemSessionTitle));

		// A touch on the star stores the favourite; a change made by code does not.
		ToggleButton fav = (ToggleButton) first.findViewById(R.id.scheduleItemFav);
		assertFalse(fav.isChecked());
		// setPressed(true) before performClick imitates a finger on the star; the later
		// setChecked(false) runs while the button is not pressed, and the stored flag must stay
		// set.
		fav.setPressed(true);
		fav.performClick();
		assertTrue(isFavorite(context, "speaker-adams", "session-01"));
		fav.setPressed(false);
		fav.setChecked(false);
		assertTrue(isFavorite(context, "speaker-adams", "session-01"));

		// A row opens its session.
		second.performClick();
		Intent session = shadowOf(activity).getNextStartedActivity();
		assertEquals(SessionDetailsActivity.class.getName(), session.getComponent().getClassName());
		// The session id travels under the extra key "sessionid", which differs from the
		// "speakerID" key this screen reads.
		assertEquals("session-03", session.getStringExtra("sessionid"));

		// Another speaker delivered to the same screen replaces the first, without leftover rows.
		controller.pause().newIntent(new Intent(context, SpeakerDetailsActivity.class).putExtra("speakerID", "speaker-fischer")).resume();
		waitFor(() -> sessions.getChildCount() == 1);
		assertEquals("Frank Fischer", text(activity.getWindow().getDecorView(), R.id.speakerDetailName));
		// The title is singular because this speaker has exactly one session.
		assertEquals("Session", text(activity.getWindow().getDecorView(), R.id.speakerDetailSessionsTitle));
		assertEquals("Datenbanken auf dem Smartphone", text(sessions.getChildAt(0), R.id.scheduleItemSessionTitle));
	}
}

/*
 * Starts DashboardActivity through Robolectric on StandInTestCase's setup. It waits until the
 * schedule tile is visible, then checks the other five tiles, a countdown that names 2027, and six
 * speakers stored in the database.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardActivityTest extends StandInTestCase {

	@Test
	public void firstStartDownloadsConferenceAndShowsTiles() throws Exception {
		final DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.schedule_layout).getVisibility() == View.VISIBLE);

		for (int id : new int[] {R.id.schedule_layout, R.id.information_layout, R.id.speakers_layout,
				R.id.sponsors_layout, R.id.tickets_layout, R.id.twitter_layout}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		String countdown = ((TextView) activity.findViewById(R.id.countdown_textView)).getText().toString();
		// The countdown text is the failure message, so a failing run shows what was displayed.
		assertTrue(countdown, countdown.contains("2027"));

		ConferenceDao dao = new ConferenceDao(activity);
		Cursor speakers = dao.getAllSpeakers();
		assertEquals(6, speakers.getCount());
		// DAO cursors are closed by the caller.
		speakers.close();
	}
}

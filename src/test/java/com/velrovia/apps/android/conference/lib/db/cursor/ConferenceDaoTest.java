/*
 * Loads a sample conference JSON into the app database through ConferenceDownloader, then checks
 * getSessionsFiltered against exact, ordered lists of session ids. The varargs ids overload builds
 * the expected list, and the five-argument one runs the query and collects the uniqueId of each
 * row. One test combines the conference, language, track and day filters; the other covers day
 * pages with breaks and the favourites flag after setFavorite calls.
 */
package com.velrovia.apps.android.conference.lib.db.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The schedule's filtered session query, called as ScheduleActivity's FilteredSessionsLoader calls
 * it: null for an unfiltered conference, language or track, the day as yyyy-MM-dd.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceDaoTest {

	private ConferenceDao dao;

	@Before
	public void loadSampleConference() throws Exception {
		// The path is relative to the working directory, so the test has to run from the module
		// root.
		String json = new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(json));
		dao = new ConferenceDao(RuntimeEnvironment.getApplication());
	}

	@Test
	public void conferenceTrackAndLanguageFiltersCombine() {
		// unfiltered: every session by start time, breaks left out
		assertEquals(ids("session-01", "session-02", "session-03", "session-04", "session-05",
				"session-06", "session-07", "session-08", "session-09"), ids(null, null, null, false, null));
		assertEquals(9, ids("democonf-2027", null, null, false, null).size());
		// An unknown conference id yields no rows, so the null-cursor branch returns an empty
		// list.
		assertEquals(ids(), ids("otherconf", null, null, false, null));
		// session-09 is in both tracks and must appear once per track, not once per link
		assertEquals(ids("session-01", "session-03", "session-05", "session-07", "session-09"),
				ids(null, null, "track-dev", false, null));
		assertEquals(ids("session-02", "session-05", "session-06", "session-08"),
				ids("democonf-2027", "de", null, false, null));
		// The result is the intersection of the two filters: track-dev gives 01, 03, 05, 07 and
		// 09, de gives 02, 05, 06 and 08, which leaves only 05.
		assertEquals(ids("session-05"), ids(null, "de", "track-dev", false, null));
		assertEquals(ids("session-09"), ids("democonf-2027", "en", "track-design", false, "2027-05-12"));
	}

	@Test
	public void dayPagesIncludeBreaksAndFavouritesNarrow() {
		// On a day page the lunch break appears in start-time order between sessions 02 and 03,
		// although the unfiltered list leaves breaks out.
		assertEquals(ids("session-01", "session-02", "break-lunch-10", "session-03"),
				ids(null, null, null, false, "2027-05-10"));

		assertEquals(ids(), ids(null, null, null, true, null));
		dao.setFavorite("democonf-2027", "session-03", true);
		dao.setFavorite("democonf-2027", "session-07", true);
		dao.setFavorite("democonf-2027", "session-08", true);
		// Marking a session as favourite and then clearing it must leave no trace, so session-08
		// drops out of the result.
		dao.setFavorite("democonf-2027", "session-08", false);
		assertEquals(ids("session-03", "session-07"), ids(null, null, null, true, null));
		assertEquals(ids("session-07"), ids("democonf-2027", "en", "track-dev", true, "2027-05-12"));
		// Neither favourite is in the de list of the other test (02, 05, 06, 08), so the result is
		// empty.
		assertEquals(ids(), ids(null, "de", null, true, null));
	}

	private static List<String> ids(String... ids) {
		return Arrays.asList(ids);
	}

	/** The uniqueIds of the query's rows in order; a query without rows returns a null cursor. */
	private List<String> ids(String conference, String language, String track, boolean favourites, String day) {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = dao.getSessionsFiltered(conference, language, track, favourites, day);
		if (cursor != null) {
			// The loop reads from the cursor's current position without calling moveToFirst, so it
			// relies on the DAO returning a cursor already on its first row.
			for (; !cursor.isAfterLast(); cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("uniqueId")));
			}
			cursor.close();
		}
		return ids;
	}
}

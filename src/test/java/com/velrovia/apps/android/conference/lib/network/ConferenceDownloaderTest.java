/*
 * Imports the sample JSON through ConferenceDownloader under Robolectric and reads the result back
 * through ConferenceDao and AppPreferences. Each test parses the sample, may edit it as a
 * JSONObject, passes the text to putJsonInDatabase, and checks the boolean it returns and the row
 * counts the DAO reports. The database persists across downloads within a test. The update and
 * failure tests therefore import the unchanged sample first, then a changed copy, and check what
 * the second call deletes, rebuilds or leaves alone.
 */
package com.velrovia.apps.android.conference.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The import every screen reads from: stubs/data/api/all.json into the tables, then
 * updates that prune rows and rebuild link tables, and failures that keep the stored data.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceDownloaderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Built on the same Robolectric application as the downloader, so it reads the tables each
	 * import writes.
	 */
	private final ConferenceDao dao = new ConferenceDao(context);

	private static String sample() throws Exception {
		// The path is relative, so it resolves only when the tests run from the module root.
		return new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
	}

	/** Rows in a DAO cursor; the DAO answers an empty query with null. */
	private static int count(Cursor cursor) {
		// A null cursor counts as zero rows, so a query that matched nothing can be compared like
		// any other; only non-null cursors need closing.
		if (cursor == null) {
			return 0;
		}
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/**
	 * Returns the first element whose uniqueId matches. If none matches it fails with that id, so
	 * a changed sample stops the test instead of leaving the edit undone.
	 */
	private static JSONObject byId(JSONArray array, String id) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString("uniqueId").equals(id)) {
				return array.getJSONObject(i);
			}
		}
		throw new AssertionError(id);
	}

	private static void removeId(JSONArray array, String id) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString("uniqueId").equals(id)) {
				// Returns right after the removal, since the elements after i have shifted down by
				// one.
				array.remove(i);
				return;
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void importsSampleIntoTables() throws Exception {
		String json = sample();
		// getVersionCode is static and reads the raw string; the sample's versionCode is 1.
		assertEquals(1, ConferenceDownloader.getVersionCode(json));
		assertTrue(new ConferenceDownloader(context).putJsonInDatabase(json));

		Conference conference = dao.getConferenceById("democonf-2027");
		assertEquals("2027-05-10T07:00:00.000Z", conference.getStartDate());
		// plist conference_utm appended, "/?" collapsed
		assertEquals("http://127.0.0.1/democonf?utm_source=democonf_app", conference.getWebsiteUrl());
		assertEquals(Arrays.asList("democonf", "democonf27"), conference.getHashtagList());

		assertEquals(9, count(dao.getSessionsLegacy()));
		assertEquals(1, count(dao.getSessionById("break-lunch-10")));
		// Five of the sample's sessions in democonf-2027 carry track-design; the second argument
		// filters by language, as the next line shows with "de".
		assertEquals(5, count(dao.getSessionsFiltered("democonf-2027", null, "track-design", false, null)));
		assertEquals(4, count(dao.getSessionsFiltered(null, "de", null, false, null)));
		assertEquals(6, count(dao.getSpeakersByConference("democonf-2027")));
		assertEquals(3, dao.getSpeakersBySession("session-09").size());
		assertEquals(2, dao.getTracksByConference("democonf-2027").size());
		assertEquals(4, dao.getSponsorsWithTypes().size());
		assertEquals(2, dao.getSponsorTypeOrder("sponsortype-silver"));
		// The import also writes a comma-separated language list into AppPreferences, with "all"
		// last.
		assertEquals("en,de,all", new AppPreferences(context).getLanguages());
	}

	@Test
	public void conferenceWithoutDatesSpansItsSessions() throws Exception {
		JSONObject json = new JSONObject(sample());
		// Removing startDate and nulling endDate covers both an absent key and an explicit JSON
		// null.
		json.getJSONObject("conference").remove("startDate");
		json.getJSONObject("conference").put("endDate", JSONObject.NULL);
		assertTrue(new ConferenceDownloader(context).putJsonInDatabase(json.toString()));

		// session-01 opens the first day, session-09 closes the last one
		Conference conference = dao.getConferenceById("democonf-2027");
		// The expected dates come from the same edited JSON, so the test keeps passing if the
		// sample's session times change.
		assertEquals(byId(json.getJSONArray("sessions"), "session-01").getString("startDate"), conference.getStartDate());
		assertEquals(byId(json.getJSONArray("sessions"), "session-09").getString("endDate"), conference.getEndDate());
	}

	@Test
	public void updatePrunesMissingRowsAndRebuildsLinks() throws Exception {
		assertTrue(new ConferenceDownloader(context).putJsonInDatabase(sample()));
		// The favourite is set after the first import, so the second import meets an existing row
		// whose flag it has to carry over.
		dao.setFavorite("democonf-2027", "session-01", true);

		JSONObject json = new JSONObject(sample());
		JSONArray sessions = json.getJSONArray("sessions");
		// Edits checked below: session-09, speaker-fischer and sponsor-delta are dropped,
		// session-01 gets a single speaker and joins track-design. That takes sessions from 9 to
		// 8, speakers from 6 to 5 and sponsors from 4 to 3.
		removeId(sessions, "session-09");
		byId(sessions, "session-05").put("speakersUniqueIds", new JSONArray().put("speaker-evans"));
		byId(sessions, "session-01").put("speakersUniqueIds", new JSONArray().put("speaker-becker"));
		byId(sessions, "session-01").put("tracksUniqueIds", new JSONArray().put("track-design"));
		removeId(json.getJSONArray("speakers"), "speaker-fischer");
		removeId(json.getJSONArray("sponsors"), "sponsor-delta");
		assertTrue(new ConferenceDownloader(context).putJsonInDatabase(json.toString()));

		assertEquals(0, count(dao.getSessionById("session-09")));
		assertEquals(8, count(dao.getSessionsLegacy()));
		assertEquals(5, count(dao.getAllSpeakers()));
		assertEquals(3, count(dao.getSponsors()));
		// session-01's speaker links are rebuilt rather than added to, so becker is its only
		// speaker.
		assertEquals("speaker-becker", dao.getSpeakersBySession("session-01").get(0).getUniqueId());
		assertEquals(1, dao.getSpeakersBySession("session-01").size());
		// session-01, session-03 and session-09 were Adams' sessions; only session-03 is left
		assertEquals(1, count(dao.getSessionsBySpeaker("speaker-adams")));
		// track-design: sessions 02, 04, 06, 08 and now 01 (09 is gone)
		assertEquals(5, count(dao.getSessionsFiltered(null, null, "track-design", false, null)));
		// the stored favourite survives the update
		assertEquals(1, count(dao.getSessionsFiltered(null, null, null, true, null)));
	}

	@Test
	public void missingRequiredKeyFailsAndKeepsStoredData() throws Exception {
		assertTrue(new ConferenceDownloader(context).putJsonInDatabase(sample()));

		JSONObject json = new JSONObject(sample());
		// The rename goes with the missing "sessions" key, so any partial write would show up as
		// the new name.
		json.getJSONObject("conference").put("name", "Renamed");
		json.remove("sessions");
		assertFalse(new ConferenceDownloader(context).putJsonInDatabase(json.toString()));

		// The old name and counts show that the failed import left every table as the first import
		// wrote it.
		assertEquals("Demo Conference 2027", dao.getConferenceById("democonf-2027").getName());
		assertEquals(9, count(dao.getSessionsLegacy()));
		assertEquals(6, count(dao.getAllSpeakers()));

		json = new JSONObject(sample());
		json.remove("versionCode");
		final String noVersion = json.toString();
		// A missing versionCode raises JSONException rather than giving a default version.
		assertThrows(JSONException.class, () -> ConferenceDownloader.getVersionCode(noVersion));
	}
}

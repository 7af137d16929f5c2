/*
 * Tests ConfAppPlistParser's static readers against two sources: the app's shipped resources, and
 * a Resources subclass that answers every raw resource id with one inline XML string. BannerEntry
 * values are read by reflection because the test lives in another package. The BROKEN plist mixes
 * usable and unusable entries in each section. The second test then checks which entries survive,
 * which are dropped and how text is trimmed.
 */
package com.velrovia.apps.android.conference.lib.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.util.NamedFlag;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerRotator.BannerEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The plist rules behind banners, tickets, the conference selector, session evaluation
 * questions and language icons/names: first the shipped
 * res/raw/initialisation, then the skip branches through a plist served in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfAppPlistParserTest {

	/**
	 * Of the six advertisement items, only the index-11 and index-5 dicts are returned. The plain
	 * string, the dict with a blank image name and the dict without adFullImage are dropped. The
	 * ticket dict has no link, the selections array is empty, and one rating question is blank.
	 */
	private static final String BROKEN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
			+ "<key>general_initialisation</key><dict><key>conference_utm</key><string>?u=1</string></dict>"
			+ "<key>advertisements</key><array>"
			+ banner("11", "b11", "", "http://x/")
			+ "<string>not a banner</string>"
			+ banner("5", "b5", "", "http://y/")
			+ banner("3", " ", "f3", "http://z/")
			+ "<dict><key>index</key><integer>4</integer><key>adBannerImage</key><string>b4</string>"
			+ "<key>adLink</key><string>http://w/</string></dict>"
			+ "</array>"
			+ "<key>conference_selections</key><array/>"
			+ "<key>session_ratings</key><array><dict><key>question</key><string> </string></dict>"
			+ "<dict><key>question</key><string> q </string></dict></array>"
			+ "<key>ticket</key><dict><key>ticket_button_disappear_on_conference_start</key><true/></dict>"
			+ "</dict></plist>";

	private static String banner(String index, String image, String fullImage, String link) {
		// Values go into the XML unescaped, so arguments must not contain characters such as < or
		// &.
		return "<dict><key>index</key><integer>" + index + "</integer><key>adBannerImage</key><string>" + image
				+ "</string><key>adFullImage</key><string>" + fullImage + "</string><key>adLink</key><string>"
				+ link + "</string></dict>";
	}

	/** The app's resources, with every raw resource answered by the given plist text. */
	private static Resources serving(final String plist) {
		Resources app = RuntimeEnvironment.getApplication().getResources();
		// The new Resources shares the app's assets, metrics and configuration, so only raw
		// lookups change.
		return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				// A fresh stream per call lets each parser call read the plist from its start.
				return new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	/** BannerEntry keeps its values in package-private fields for BannerRotator. */
	private static Object field(BannerEntry entry, String name) throws Exception {
		Field field = BannerEntry.class.getDeclaredField(name);
		// Needed because the fields are package-private and this test sits in a different package.
		field.setAccessible(true);
		return field.get(entry);
	}

	@Test
	public void readsShippedInitialisation() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();

		List<BannerEntry> banners = ConfAppPlistParser.getBanners(res);
		assertEquals(2, banners.size());
		assertEquals("ad_banner_1", field(banners.get(0), "imageName"));
		assertEquals("ad_full_1", field(banners.get(0), "fullImageName"));
		assertEquals("", field(banners.get(0), "linkUrl"));
		// The first banner has a full image name and counts as fullscreen. The second, like banner
		// x in BROKEN with an empty full image, does not.
		assertEquals(true, field(banners.get(0), "hasFullscreen"));
		// index 1 gets conference_utm appended
		assertEquals("http://127.0.0.1/democonf/?utm_source=democonf_app", field(banners.get(1), "linkUrl"));
		assertEquals(false, field(banners.get(1), "hasFullscreen"));

		NamedFlag ticket = ConfAppPlistParser.getTicket(res);
		assertEquals("http://127.0.0.1/democonf/tickets", ticket.getName());
		assertTrue(ticket.getFlag());

		assertTrue(ConfAppPlistParser.hasConferenceSelections(res));
		// Maps a selector's display name to its filter id; an unknown name gives null.
		assertEquals("conference_filter_all", ConfAppPlistParser.getConferenceId(res, "All events"));
		assertNull(ConfAppPlistParser.getConferenceId(res, "Unknown"));
		// A null selection gives the base event id, and a named selection gives its own id.
		assertEquals("democonf_survey", ConfAppPlistParser.getApptentiveEventId(res, null));
		assertEquals("democonf_survey_all", ConfAppPlistParser.getApptentiveEventId(res, "All events"));

		assertEquals(Arrays.asList("sessionRating_question_content", "sessionRating_question_speaker",
				"sessionRatingComments"), ConfAppPlistParser.getSessionRatingQuestions(res));

		assertEquals("lang_de", ConfAppPlistParser.getLanguageIcon(res, "de"));
		assertEquals("Deutsch", ConfAppPlistParser.getLanguageName(res, "de"));
		// No entry exists for "fr", so the lookup gives null instead of a default icon.
		assertNull(ConfAppPlistParser.getLanguageIcon(res, "fr"));
	}

	@Test
	public void skipsIncompleteEntries() throws Exception {
		Resources res = serving(BROKEN);

		// plist order is kept; only index 1 and indexes above 10 get the UTM text
		List<BannerEntry> banners = ConfAppPlistParser.getBanners(res);
		assertEquals(2, banners.size());
		assertEquals("http://x/?u=1", field(banners.get(0), "linkUrl"));
		assertEquals("http://y/", field(banners.get(1), "linkUrl"));
		// The empty adFullImage makes this entry non-fullscreen.
		assertEquals(false, field(banners.get(0), "hasFullscreen"));

		// The ticket dict has only the disappear flag and no link, so no NamedFlag is returned.
		assertNull(ConfAppPlistParser.getTicket(res));
		assertFalse(ConfAppPlistParser.hasConferenceSelections(res));
		// The blank question is dropped and " q " is trimmed.
		assertEquals(Arrays.asList("q"), ConfAppPlistParser.getSessionRatingQuestions(res));
	}
}

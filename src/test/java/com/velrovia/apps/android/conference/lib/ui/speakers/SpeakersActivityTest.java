/*
 * Drives the speaker list screen on the sample conference data. The screen is a sticky-header list
 * of speakers grouped by initial letter, with a section index, tap navigation to speaker details,
 * a navigation drawer and banner ads that hand over on a fling. The second test rewrites the
 * sample JSON into two conferences and moves one speaker to the new one, then checks that the
 * drawer unlocks and filters the list. startList is the shared wait: it returns once the adapter
 * is set, holds the expected row count and has laid out at least one child.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.text.Alphabet;
import com.velrovia.apps.android.conference.lib.ui.adapter.DrawerListAdapter;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerRotatorTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class SpeakersActivityTest extends StandInTestCase {

	private static JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8));
	}

	/**
	 * Callers pass the expected count, so the same helper also waits for the list to shrink after
	 * a drawer filter.
	 */
	private static StickyListHeadersListView startList(final SpeakersActivity activity, final int rows) throws Exception {
		final StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.speakerlist);
		waitFor(() -> list.getAdapter() != null && list.getCount() == rows && list.getListChildCount() > 0);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsSpeakersUnderLettersAndOpensTheTappedOne() throws Exception {
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(sample().toString()));
		SpeakersActivity activity = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
		// The sample data yields six speaker rows.
		StickyListHeadersListView list = startList(activity, 6);

		// Rows sorted by last name, each under its first letter (every sample speaker has another one).
		WrapperView first = (WrapperView) list.getListChildAt(0);
		// Index 2 is the first speaker under C, so it and index 0 each begin a header group.
		WrapperView third = (WrapperView) list.getListChildAt(2);
		assertEquals("Alice Adams", text(first.getItem(), R.id.sessionSpeakerName));
		assertEquals("Acme Apps", text(first.getItem(), R.id.sessionSpeakerCompany));
		assertTrue(first.hasHeader() && third.hasHeader());
		assertEquals("A", text(first.getHeader(), R.id.item_drawer_list_header_textview));
		assertEquals("C", text(third.getHeader(), R.id.item_drawer_list_header_textview));
		assertEquals("Clara Chen", text(third.getItem(), R.id.sessionSpeakerName));

		// The section index jumps from a letter to its first speaker and back.
		SpeakersAdapter adapter = (SpeakersAdapter) list.getAdapter();
		// Section numbers are positions in the text of Alphabet.ALPHABET, so C's section is its
		// index there; the adapter maps that section to list position 2 and maps position 2 back
		// to it.
		int sectionC = Alphabet.ALPHABET.toString().indexOf('C');
		assertEquals(2, adapter.getPositionForSection(sectionC));
		assertEquals(sectionC, adapter.getSectionForPosition(2));

		// One conference: the drawer stays locked closed.
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

		// A tap goes through the sticky list's own click path, handed the wrapper view as a touch is.
		ListView rows = list.getWrappedList();
		// Clicking through the wrapped ListView, with the WrapperView as the clicked view, hands
		// the click handler the same view type that a real touch would.
		rows.performItemClick(third, 2, rows.getItemIdAtPosition(2));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpeakerDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The id goes under "speakerID", the same key the details screen test puts in its intent.
		assertEquals("speaker-chen", details.getStringExtra("speakerID"));

		// A downward fling hands the banner rotation from the bottom ad to the full-screen one,
		// which goes on with the bottom ad's next banner.
		AdImageView bottomAd = (AdImageView) activity.findViewById(R.id.speakers_bottom_adimageview);
		AdImageView fullScreenAd = (AdImageView) activity.findViewById(R.id.speakers_top_adimageview);
		assertFalse(bottomAd.isPaused());
		// showFor steps the banner animation six seconds on, which brings up the second banner
		// here.
		BannerRotatorTest.showFor(bottomAd, 6);
		assertEquals(R.drawable.ad_banner_2, BannerRotatorTest.shown(bottomAd));
		// The list is first scrolled down a full screen height and then flung downward. After that
		// the bottom ad must be paused and the full-screen ad must show the banner the bottom ad
		// had up.
		rows.scrollListBy(rows.getHeight());
		rows.fling(2000);
		assertTrue(bottomAd.isPaused());
		assertEquals(R.drawable.ad_banner_2, BannerRotatorTest.shown(fullScreenAd));
	}

	@Test
	public void drawerFiltersSpeakersByConferenceWhenThereAreSeveral() throws Exception {
		JSONObject json = sample();
		// The conference is copied through its JSON text, so the new uniqueId and shortname change
		// only the copy; the single conference object is then replaced by an array holding both.
		JSONObject other = new JSONObject(json.getJSONObject("conference").toString());
		other.put("uniqueId", "otherconf-2027").put("shortname", "OtherConf");
		json.put("conference", new JSONArray().put(json.getJSONObject("conference")).put(other));
		JSONArray speakers = json.getJSONArray("speakers");
		// Only the last speaker is moved, its conferenceId becoming a one-element array with the
		// new id.
		speakers.getJSONObject(speakers.length() - 1).put("conferenceId", new JSONArray().put("otherconf-2027"));
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(json.toString()));

		SpeakersActivity activity = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
		// Before any filter is picked, all six speakers show.
		StickyListHeadersListView list = startList(activity, 6);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		StickyListHeadersListView drawerList = (StickyListHeadersListView) activity.findViewById(R.id.left_drawer);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
		// The test does not rely on the order of the three drawer entries, so it looks up the
		// wanted one by filterValue.
		assertEquals(3, drawerList.getCount());

		int pick = -1;
		for (int i = 0; i < drawerList.getCount(); i++) {
			if ("otherconf-2027".equals(((DrawerListAdapter.DrawerItem) drawerList.getItemAtPosition(i)).filterValue)) {
				pick = i;
			}
		}
		drawer.openDrawer(Gravity.START, false);
		// The drawer is opened without animation first. The click passes a null view, so it
		// succeeds only if the drawer's handler finds its item by position; pick stays -1 if no
		// entry carries the filter value.
		drawerList.getWrappedList().performItemClick(null, pick, pick);
		// After filtering only the moved speaker remains, so the list is awaited again at one row.
		list = startList(activity, 1);
		assertEquals("Frank Fischer", text(((WrapperView) list.getListChildAt(0)).getItem(), R.id.sessionSpeakerName));
	}
}

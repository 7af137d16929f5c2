/*
 * Tests the Twitter timeline screen, whose ListView uses an EndlessAdapter that wraps the loaded
 * tweets and adds one pending row while more pages may follow. Timeline responses come from
 * StandInServer at the TIMELINE path, which single tests overwrite with setBody to reshape or
 * break the response. The tests cover loading page by page from the dashboard tile, skipping
 * tweets that reappear on the next page, and ending the list on a failed request.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

public class TwitterActivityTest extends StandInTestCase {

	/**
	 * Request path of the user timeline; the same string also locates the sample response file
	 * under stubs/data.
	 */
	private static final String TIMELINE = "/twitter/1.1/statuses/user_timeline.json";

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	private static ListView start(Intent intent) {
		return (ListView) Robolectric.buildActivity(TwitterActivity.class, intent).setup().get().findViewById(R.id.twitter_list);
	}

	private static ListView startWithSampleConference() throws Exception {
		new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(read("stubs/data/api/all.json"));
		return start(new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Scrolls down until the last row (the pending one) shows. */
	private static void scrollToEnd(ListView list) {
		// Scrolls half a screen at a time for at most fifty steps, so a list that never shows its
		// last row stops instead of looping forever.
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
	}

	@Test
	public void dashboardTileShowsTimelinePageByPage() throws Exception {
		final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		final View tile = dashboard.findViewById(R.id.twitter_layout);
		waitFor(() -> tile.getVisibility() == View.VISIBLE);
		tile.performClick();
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), intent.getComponent().getClassName());

		final ListView list = start(intent);
		final EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
		// Both the wrapped count and a laid-out child are awaited, so the first row read below
		// exists.
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 15 && list.getChildCount() > 0);
		assertEquals("one page and the pending row", 16, adapter.getCount());
		View newest = list.getChildAt(0);
		assertEquals("Thank you for a wonderful year! See you at #democonf in May.", text(newest, R.id.tweet_text));
		assertEquals("Demo Conference 2027", text(newest, R.id.tweet_author));
		assertEquals("@democonf", text(newest, R.id.tweet_handle));
		assertEquals("Dec 1st", text(newest, R.id.tweet_time));

		scrollToEnd(list);
		// Reaching the pending row asks for the next page. That page holds seven tweets, fewer
		// than a full page of fifteen, so no pending row follows and both counts settle at 22.
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 22);
		assertEquals("the short page ends the list", 22, adapter.getCount());
		// Collecting the ids into a set and finding 22 distinct ones shows that no tweet was added
		// twice across pages.
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < 22; i++) {
			ids.add(((Session) adapter.getItem(i)).getId());
		}
		assertEquals(22, ids.size());
	}

	@Test
	public void tweetsThatMovedToTheNextPageAreNotAddedTwice() throws Exception {
		final ListView list = startWithSampleConference();
		final EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 15 && list.getChildCount() > 0);

		// Three new tweets arrive, so page 2 now starts with the last three of page 1.
		JSONArray timeline = new JSONArray(read("stubs/data" + TIMELINE));
		// Three copies of the newest tweet get fresh ids and are put before the sample timeline,
		// shifting every older tweet three places toward the following page.
		JSONArray moved = new JSONArray();
		for (int i = 0; i < 3; i++) {
			moved.put(new JSONObject(timeline.getJSONObject(0).toString())
					.put("id", 1800000000000000000L + i).put("id_str", String.valueOf(1800000000000000000L + i)));
		}
		for (int i = 0; i < timeline.length(); i++) {
			moved.put(timeline.get(i));
		}
		StandInServer.setBody(TIMELINE, moved.toString());

		scrollToEnd(list);
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 22);
		assertEquals(22, adapter.getCount());
		// The count stays at 22 because the three tweets repeated at the page boundary are
		// skipped; the id of the last row pins which tweet ends the list.
		assertEquals(1700000000000001000L, ((Session) adapter.getItem(21)).getId());
	}

	@Test
	public void failedRequestEndsTheList() throws Exception {
		// An HTML body in place of JSON makes the timeline request fail; it is set before the
		// activity starts, so the very first page request receives it.
		StandInServer.setBody(TIMELINE, "<html>down</html>");
		final ListView list = startWithSampleConference();
		final EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
		// After the failure the adapter drops its pending row too, leaving zero rows in total.
		waitFor(() -> adapter.getCount() == 0);
		assertEquals(0, adapter.getWrappedAdapter().getCount());
	}
}

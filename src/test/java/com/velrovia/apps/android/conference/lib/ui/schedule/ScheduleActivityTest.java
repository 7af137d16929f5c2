/*
 * Robolectric tests for ScheduleActivity, fed by writing the stub API JSON into the database with
 * ConferenceDownloader. The activity shows one SessionPagerAdapter page per conference day, and
 * each page's list is filled asynchronously, so the tests poll with waitFor before reading counts.
 * The helpers reach pages, lists and the drawer's DrawerItems. Favourites are read straight from
 * the database through ConferenceDao. Drawer clicks go through the wrapped ListView so the
 * activity's filter handling reloads the pages.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.adapter.DrawerListAdapter.DrawerItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleActivityTest extends StandInTestCase {

	@Test
	public void showsDayPagesWithFavouritesAndFavouritesOnlySwitch() throws Exception {
		load(sampleJson());
		ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		// The sample data spans three days, so the adapter has three pages.
		SessionPagerAdapter pages = pages(activity);
		assertEquals(3, pages.getCount());
		// Waiting for the last page's adapter ensures that all three lists have been filled.
		waitFor(() -> list(pages, 2).getAdapter() != null);
		assertEquals("Monday, 10 May 2027", title(pages, 0));
		assertEquals("Wednesday, 12 May 2027", title(pages, 2));
		// three sessions and the lunch break on each day
		for (int i = 0; i < 3; i++) {
			assertEquals(4, list(pages, i).getCount());
		}

		// swiping to the second day shows its dot highlighted in the page toast
		((ViewPager) activity.findViewById(R.id.schedulePager)).setCurrentItem(1);
		// Changing the page shows a toast whose view is a row of dots, one per day. The dot for
		// the current day is white and the others are gray.
		ViewGroup dots = (ViewGroup) ShadowToast.getLatestToast().getView();
		assertEquals(3, dots.getChildCount());
		assertEquals(Color.WHITE, dotColor(dots, 1));
		assertEquals(Color.GRAY, dotColor(dots, 0));

		// tapping the star on the first row of day one stores the favourite
		ListView day1 = list(pages, 0);
		// The row is built directly from the adapter. The star is set pressed before the click, as
		// a touch would leave it, and the stored favourite is then read from the database.
		View row = day1.getAdapter().getView(0, null, day1);
		ToggleButton star = row.findViewById(R.id.scheduleItemFav);
		star.setPressed(true);
		star.performClick();
		assertEquals(1, favorite(activity, "session-01"));

		// the row, its star still held, is reused for the next session: session-01 stays a favourite
		day1.getAdapter().getView(1, row, day1);
		assertEquals(1, favorite(activity, "session-01"));
		assertEquals(0, favorite(activity, "session-02"));

		// favourites only: day one keeps its favourite, the other days show the empty text
		activity.findViewById(R.id.favoriteBtn).performClick();
		TextView empty = pages.getPage(1).findViewById(R.id.no_favorites_textview);
		// Filtering reloads the pages asynchronously, so the test polls until both the empty text
		// on day two and the single favourite on day one have appeared.
		waitFor(() -> empty.getVisibility() == View.VISIBLE && list(pages, 0).getCount() == 1);
		assertEquals(activity.getString(R.string.favorites_no_entries), empty.getText().toString());
		assertEquals(View.GONE, list(pages, 1).getVisibility());
		assertEquals(View.VISIBLE, list(pages, 0).getVisibility());
	}

	@Test
	public void drawerFiltersReloadThePages() throws Exception {
		// a second conference makes the drawer offer conferences; session-09 moves to it
		JSONObject json = new JSONObject(sampleJson());
		// The conference object is copied through its string form, so setting the new id and short
		// name leaves the original unchanged.
		JSONObject other = new JSONObject(json.getJSONObject("conference").toString());
		other.put("uniqueId", "otherconf-2027").put("shortname", "OtherConf");
		// The single conference object is replaced by an array holding both conferences.
		json.put("conference", new JSONArray().put(json.getJSONObject("conference")).put(other));
		// Index 8 is session-09, which is linked to the second conference by an id array.
		json.getJSONArray("sessions").getJSONObject(8).put("conferenceId", new JSONArray().put("otherconf-2027"));
		load(json.toString());

		ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		SessionPagerAdapter pages = pages(activity);
		waitFor(() -> list(pages, 2).getAdapter() != null);
		StickyListHeadersListView drawer = activity.findViewById(R.id.left_drawer);
		// conferences by short name, with the app's own first; then languages and tracks
		assertEquals("DemoConf", label(drawer, 0));
		assertEquals("OtherConf", label(drawer, 1));
		assertEquals(4, list(pages, 2).getCount());

		// choosing DemoConf drops the other conference's session (and the unlinked break)
		click(drawer, 0);
		// Day three drops from four rows to two.
		waitFor(() -> list(pages, 2).getCount() == 2);

		// position() finds a drawer entry by its label or its filter value.
		click(drawer, position(drawer, "Design"));
		waitFor(() -> list(pages, 1).getCount() == 2 && list(pages, 2).getCount() == 1);

		// Adding the "en" language on top of the Design track empties day one. The empty text
		// names both filters, with the language shown as "English".
		click(drawer, position(drawer, "en"));
		TextView empty = pages.getPage(0).findViewById(R.id.no_favorites_textview);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.schedule_no_entries_with_language, "Design", "English"),
				empty.getText().toString());
		assertEquals(1, list(pages, 1).getCount());
	}

	/**
	 * Reads the favourite column without moving the cursor, so it relies on the cursor from
	 * getSessionById already being on its row; the cursor is closed in finally.
	 */
	private static int favorite(ScheduleActivity activity, String sessionId) {
		Cursor session = new ConferenceDao(activity).getSessionById(sessionId);
		try {
			return session.getInt(session.getColumnIndex("favorite"));
		} finally {
			session.close();
		}
	}

	/**
	 * The path is relative to the working directory the tests run in.
	 */
	private static String sampleJson() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
	}

	/**
	 * Fails the test at once if writing the JSON into the database reports failure.
	 */
	private static void load(String json) {
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(json));
	}

	private static SessionPagerAdapter pages(ScheduleActivity activity) {
		return (SessionPagerAdapter) ((ViewPager) activity.findViewById(R.id.schedulePager)).getAdapter();
	}

	private static ListView list(SessionPagerAdapter pages, int day) {
		return pages.getPage(day).findViewById(R.id.scheduleList);
	}

	private static String title(SessionPagerAdapter pages, int day) {
		return ((TextView) pages.getPage(day).findViewById(R.id.scheduleTitle)).getText().toString();
	}

	private static int dotColor(ViewGroup dots, int i) {
		// The dot's colour is read from its GradientDrawable background's default colour.
		return ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
	}

	private static String label(StickyListHeadersListView drawer, int position) {
		return ((DrawerItem) drawer.getItemAtPosition(position)).label;
	}

	/**
	 * Scans every drawer entry and matches either its label or its filter value. It throws an
	 * AssertionError naming the value when nothing matches.
	 */
	private static int position(StickyListHeadersListView drawer, String filterValueOrLabel) {
		for (int i = 0; i < drawer.getCount(); i++) {
			DrawerItem item = (DrawerItem) drawer.getItemAtPosition(i);
			if (item.label.equals(filterValueOrLabel) || item.filterValue.equals(filterValueOrLabel)) {
				return i;
			}
		}
		throw new AssertionError(filterValueOrLabel);
	}

	private static void click(StickyListHeadersListView drawer, int position) {
		// The click goes to the list that StickyListHeadersListView wraps, so its item-click
		// listener runs; the position is also passed as the id.
		drawer.getWrappedList().performItemClick(null, position, position);
	}
}

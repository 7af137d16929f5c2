/*
 * Checks the sponsor list screen, reached from the dashboard tile or opened directly. It groups
 * sponsors under sticky headers by sponsor type and opens a sponsor's site on tap. start builds
 * the activity and waits for its first laid-out row; header, name and tap work on a row through
 * the sticky list's WrapperView, and tap returns the next activity started on the application. The
 * second test edits the sample JSON so that the type order flips and one sponsor belongs to both
 * types with an empty target, then checks ordering, grouping and that such a row opens nothing.
 */
package com.velrovia.apps.android.conference.lib.ui.sponsors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class SponsorsActivityTest extends StandInTestCase {

	private static StickyListHeadersListView start(Intent intent) throws Exception {
		SponsorsActivity activity = Robolectric.buildActivity(SponsorsActivity.class, intent).setup().get();
		final StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.sponsorlist);
		waitFor(() -> list.getListChildCount() > 0);
		return list;
	}

	/** The header text above the row, or null when the row starts no header. */
	private static String header(StickyListHeadersListView list, int row) {
		// getListChildAt counts laid-out children, so row is a child index; it equals the adapter
		// position only while the list is scrolled to the top.
		WrapperView wrapper = (WrapperView) list.getListChildAt(row);
		return wrapper.hasHeader()
				? ((TextView) wrapper.getHeader().findViewById(R.id.item_drawer_list_header_textview)).getText().toString() : null;
	}

	private static String name(StickyListHeadersListView list, int row) {
		View item = ((WrapperView) list.getListChildAt(row)).getItem();
		return ((TextView) item.findViewById(R.id.sponsorItemName)).getText().toString();
	}

	private static Intent tap(StickyListHeadersListView list, int row) {
		ListView rows = list.getWrappedList();
		// performItemClick needs the view shown for that adapter position, so the position is
		// turned into a child index by subtracting the first visible position; with the list at
		// the top, row 2 is child 2.
		rows.performItemClick(rows.getChildAt(row - rows.getFirstVisiblePosition()), row, rows.getItemIdAtPosition(row));
		// The started intent is read from the application's shadow; when the click starts nothing
		// the result is null, which the second test asserts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void dashboardTileListsSponsorsByTypeAndOpensTheirSite() throws Exception {
		final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		final View tile = dashboard.findViewById(R.id.sponsors_layout);
		waitFor(() -> tile.getVisibility() == View.VISIBLE);
		tile.performClick();
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(SponsorsActivity.class.getName(), intent.getComponent().getClassName());

		StickyListHeadersListView list = start(intent);
		assertEquals(4, list.getCount());
		// A header appears only on the first row of each type, so rows 1 and 3 expect null: two
		// Gold sponsors, then two Silver ones.
		String[] headers = {"Gold", null, "Silver", null};
		String[] names = {"Acme Apps", "Brightside GmbH", "Cloudnine Ltd", "Delta Design"};
		for (int row = 0; row < 4; row++) {
			assertEquals(headers[row], header(list, row));
			assertEquals(names[row], name(list, row));
		}

		// Row 2 is the first Silver sponsor, and the tap sends a view intent carrying that
		// sponsor's site address.
		Intent site = tap(list, 2);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://127.0.0.1/democonf/sponsors/cloudnine", site.getDataString());
	}

	@Test
	public void typesFollowTheirOrderAndRowsWithoutTargetStayPut() throws Exception {
		// Silver now comes first; Acme belongs to both types and has no url_target.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8));
		// Raising the first type's order value to 3 moves its group after the other type, so
		// groups follow ascending order values.
		json.getJSONArray("sponsor-types").getJSONObject(0).put("order", 3);
		JSONObject acme = json.getJSONArray("sponsors").getJSONObject(0);
		// The added type id makes the first sponsor appear once under each type, so the list grows
		// from four rows to five.
		acme.put("url_target", "").getJSONArray("sponsortype_unique_ids").put("sponsortype-silver");
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(json.toString()));

		StickyListHeadersListView list = start(new Intent(RuntimeEnvironment.getApplication(), SponsorsActivity.class));
		String[] types = {"Silver", "Silver", "Silver", "Gold", "Gold"};
		String[] names = {"Acme Apps", "Cloudnine Ltd", "Delta Design", "Acme Apps", "Brightside GmbH"};
		assertEquals(types.length, list.getCount());
		for (int row = 0; row < types.length; row++) {
			// getHeaderView is asked for each position, so every row reports its own type name,
			// not only the first row of a group.
			TextView header = (TextView) list.getAdapter().getHeaderView(row, null, list).findViewById(R.id.item_drawer_list_header_textview);
			assertEquals(types[row], header.getText().toString());
			assertEquals(names[row], ((Map<?, ?>) list.getItemAtPosition(row)).get("name"));
		}
		// Header ids decide the grouping: rows 0 and 2 share one id, while rows 2 and 3 differ
		// where Silver gives way to Gold.
		assertEquals(list.getAdapter().getHeaderId(0), list.getAdapter().getHeaderId(2));
		assertFalse(list.getAdapter().getHeaderId(2) == list.getAdapter().getHeaderId(3));
		// Row 3 is the first sponsor again, now under Gold, and its empty target makes the tap
		// start nothing; row 4 still opens its site.
		assertNull(tap(list, 3));
		assertEquals("http://127.0.0.1/democonf/sponsors/brightside", tap(list, 4).getDataString());
	}
}

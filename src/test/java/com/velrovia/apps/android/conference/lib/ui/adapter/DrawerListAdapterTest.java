/*
 * Sorts DrawerItems with the adapter's language comparator and expects "all" first, then the
 * remaining codes in order ignoring case ("EN" after "de").
 */
package com.velrovia.apps.android.conference.lib.ui.adapter;

import static org.junit.Assert.assertEquals;

import com.velrovia.apps.android.conference.lib.ui.adapter.DrawerListAdapter.DrawerItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DrawerListAdapterTest {

	@Test
	public void allLanguagesItemSortsFirst() {
		// The schedule's drawer stores the "all languages" item under the filter value "all".
		List<DrawerItem> items = new ArrayList<DrawerItem>();
		for (String language : Arrays.asList("de", "all", "EN", "af")) {
			// Name and filter value are the same string here, so the test cannot tell which one
			// the comparator reads.
			items.add(new DrawerItem(0, language, language, true, false));
		}
		Collections.sort(items, DrawerListAdapter.languageFilterComparator());
		List<String> order = new ArrayList<String>();
		for (DrawerItem item : items) {
			order.add(item.filterValue);
		}
		assertEquals(Arrays.asList("all", "af", "de", "EN"), order);
	}
}

/*
 * Opens the dashboard, waits for its API calls, and picks "All events" in the list dialog. It then
 * checks the conference and track filters in AppPreferences, starts a second dashboard, and checks
 * that no further selector was shown.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference selector that the plist's conference_selections bring up on the dashboard.
 */
public class DashboardConferenceSelectorTest extends StandInTestCase {

	@Test
	public void pickingConferenceSetsFiltersAndSelectorIsNotAskedAgain() throws Exception {
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Waiting for the calls first gives the selector its chance to appear before the dialogs
		// are listed.
		ApiCalls.awaitNone();
		AppPreferences prefs = new AppPreferences(activity);
		// A non-default track filter set beforehand shows that picking a conference resets it to
		// track_filter_all.
		prefs.setTrackFilter("track-dev");

		List<AlertDialog> selectors = selectors();
		assertEquals(1, selectors.size());
		assertEquals("All events", shadowOf(selectors.get(0)).getItems()[1].toString());
		// Item 1 is "All events", the name that getConferenceId maps to conference_filter_all.
		shadowOf(selectors.get(0)).clickOnItem(1);

		assertEquals("All events", prefs.getConferenceSelected());
		assertEquals("conference_filter_all", prefs.getConferenceFilter());
		assertEquals("track_filter_all", prefs.getTrackFilter());

		Robolectric.buildActivity(DashboardActivity.class).setup();
		ApiCalls.awaitNone();
		// getShownDialogs keeps every dialog shown in this test, so still one means the second
		// launch showed none.
		assertEquals(1, selectors().size());
	}

	private static List<AlertDialog> selectors() {
		List<AlertDialog> selectors = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs built with items have a list view, which separates the selector from
			// progress and other alert dialogs.
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				selectors.add((AlertDialog) dialog);
			}
		}
		return selectors;
	}
}

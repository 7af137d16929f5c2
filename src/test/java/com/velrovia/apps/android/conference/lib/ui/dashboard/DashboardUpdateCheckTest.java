/*
 * Checks the version check that runs when the dashboard resumes, using StandInServer to change
 * what /api/getVersion and /api/all answer. Each test starts from a finished first download at
 * version 1 with session-01 favourited, then drives pause and resume or a new launch. The tests
 * cover an unchanged version, a newer version that refreshes data and keeps the favourite, a
 * changed app token that wipes and downloads again, and a later launch that completes an
 * unfinished download.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

/**
 * The version check that runs on every resume of the dashboard.
 */
public class DashboardUpdateCheckTest extends StandInTestCase {

	private ActivityController<DashboardActivity> controller;
	private AppPreferences prefs;
	private ConferenceDao dao;

	@Before
	public void downloadOnce() throws Exception {
		controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		ApiCalls.awaitNone();
		prefs = new AppPreferences(controller.get());
		dao = new ConferenceDao(controller.get());
		assertEquals(1, prefs.getVersion());
		// Set before each test, so the tests can tell whether favourites survive or are wiped.
		dao.setFavorite("democonf-2027", "session-01", true);
	}

	@Test
	public void newerVersionRefreshesDataWithUpdatingDialog() throws Exception {
		String all = new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8);
		// Only /api/all changes here; getVersion still answers 1, so the first resume must not
		// fetch it.
		StandInServer.setBody("/api/all", all.replace("\"versionCode\": 1", "\"versionCode\": 2")
				.replace("Demo Conference 2027", "Demo Conference 2027 Updated"));

		// Same version on the server: nothing is fetched.
		Dialog before = ShadowDialog.getLatestDialog();
		controller.pause().resume();
		ApiCalls.awaitNone();
		// The same latest dialog object means the resume showed no dialog.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("Demo Conference 2027", dao.getConferenceById("democonf-2027").getName());

		// The version endpoint now reports 2, so the next resume treats the data as out of date.
		StandInServer.setBody("/api/getVersion", "{\"versionCode\": 2}");
		controller.pause().resume();
		ApiCalls.awaitNone();

		Dialog updating = ShadowDialog.getLatestDialog();
		assertNotSame(before, updating);
		assertEquals(controller.get().getString(R.string.dashboard_dialog_updating_data),
				shadowOf((ProgressDialog) updating).getMessage().toString());
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(controller.get()).getDialogById(5));
		assertEquals("Demo Conference 2027 Updated", dao.getConferenceById("democonf-2027").getName());
		assertEquals(2, prefs.getVersion());
		// The favourite from the setup survives the refresh.
		assertTrue(isFavorite("session-01"));
	}

	@Test
	public void changedAppTokenWipesDatabaseAndDownloadsAgain() throws Exception {
		// The stored token came from the build installed before (its plist had another token).
		prefs.setAppToken("token-of-previous-build");
		// The filter and session evaluation are set so the wipe can be seen clearing them.
		prefs.setConferenceFilter("democonf-2027");
		prefs.putSessionEvaluation(controller.get(), "session-01", "5,4,");

		controller.pause().resume();
		ApiCalls.awaitNone();

		// The token is replaced with the one the current plist carries.
		assertEquals("demo-app-token", prefs.getAppToken());
		assertFalse(isFavorite("session-01"));
		assertEquals("", prefs.getConferenceFilter());
		assertEquals("", prefs.getSessionEvaluation(controller.get(), "session-01"));
		// After the wipe, the re-download stores the served version again.
		assertEquals(1, prefs.getVersion());
		assertTrue(prefs.isDownloadFinished());
	}

	@Test
	public void laterLaunchFinishingAnUnfinishedDownloadClosesSetupDialog() throws Exception {
		prefs.setFirstStart(false);
		// Marks the first start as done but the download as unfinished, as after an interrupted
		// first run.
		prefs.setDownloadFinished(false);
		ActivityController<DashboardActivity> later = Robolectric.buildActivity(DashboardActivity.class).setup();
		ApiCalls.awaitNone();

		assertEquals(later.get().getString(R.string.initialSetupAlert_message),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(prefs.isDownloadFinished());
		// Dialog id 1 is the setup dialog shown just above; it is gone once the download
		// completes.
		assertNull(shadowOf(later.get()).getDialogById(1));
	}

	private boolean isFavorite(String sessionId) {
		Cursor session = dao.getSessionById(sessionId);
		try {
			return ConferenceDao.isFavorite(session);
		} finally {
			session.close();
		}
	}
}

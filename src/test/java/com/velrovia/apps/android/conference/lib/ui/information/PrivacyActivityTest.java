/*
 * Robolectric tests for PrivacyActivity's four opt-out checkboxes, which write straight into
 * AppPreferences, and for its policy link button. The first test clicks every box from a fresh
 * state and checks the stored opt-outs and the alert. It then checks that a second click clears
 * only that box's preference and that the link opens the policy URL. The second test stores a
 * choice before the activity is built, then checks that the boxes mirror it without an alert and
 * that clicking clears it.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs on the plain Robolectric runner rather than StandInTestCase, so no conference data is
 * involved.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

	@Test
	public void boxesStoreOptOutsAndLinkOpensPolicy() {
		PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		AppPreferences prefs = new AppPreferences(activity);

		// Each box must start unchecked, and one click on it sets its opt-out; afterwards an alert
		// showing the privacy alert message is the latest dialog.
		int[] boxes = {R.id.privacy_survey_checkbox, R.id.privacy_analytics_checkbox,
				R.id.privacy_notifications_checkbox, R.id.privacy_issues_checkbox};
		for (int box : boxes) {
			assertFalse(((CheckBox) activity.findViewById(box)).isChecked());
			activity.findViewById(box).performClick();
		}
		assertTrue(prefs.isPrivacySurvey());
		assertTrue(prefs.isPrivacyAnalytics());
		assertTrue(prefs.isPrivacyNotifications());
		assertTrue(prefs.isPrivacyIssues());
		assertEquals(activity.getString(R.string.privacyAlert_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A second click on the analytics box clears that preference alone, leaving the survey
		// opt-out set.
		activity.findViewById(R.id.privacy_analytics_checkbox).performClick();
		assertFalse(prefs.isPrivacyAnalytics());
		assertTrue(prefs.isPrivacySurvey());

		activity.findViewById(R.id.privacy_url_button).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(activity.getString(R.string.privacy_link_url), link.getDataString());
	}

	@Test
	public void storedChoicesAreShownWithoutAlert() {
		// The preference is written before the activity is built so that its setup reads it.
		AppPreferences prefs = new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		prefs.setPrivacyNotifications(true);
		PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();

		assertTrue(((CheckBox) activity.findViewById(R.id.privacy_notifications_checkbox)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.privacy_survey_checkbox)).isChecked());
		// Restoring stored choices at startup shows no alert, unlike clicking the boxes.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prefs.isPrivacyNotifications());

		// Clicking a box that was checked from storage clears the stored opt-out.
		activity.findViewById(R.id.privacy_notifications_checkbox).performClick();
		assertFalse(prefs.isPrivacyNotifications());
	}
}

/*
 * Robolectric tests for the session rating block in SessionDetailsActivity, reusing the loading
 * and opening helpers of SessionDetailsActivityTest. conferenceEnded moves the sample conference
 * and chosen sessions relative to now, placing a session before, inside or after the rating
 * window; date writes instants as UTC strings. The tests check when submit becomes enabled, how
 * Enter is handled in the comment field, and that ratings are stored locally and sent as a Parse
 * SessionRating object. They also check that the block turns read-only afterwards and that a
 * conference-evaluation popup depends on the device's local hour, set through zoneWhereItIs.
 */
package com.velrovia.apps.android.conference.lib.ui.session;

import static com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivityTest.load;
import static com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivityTest.open;
import static com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivityTest.sampleJson;
import static com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.ConferenceIdentifier;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class SessionDetailsEvaluationTest extends StandInTestCase {

	/**
	 * Milliseconds in an hour, used by conferenceEnded and zoneWhereItIs.
	 */
	private static final long HOUR = 60L * 60 * 1000;

	@Test
	public void lastDaySessionIsRatedOnceThenReadOnly() throws Exception {
		// The conference ended 13 hours ago, so session-09 started 20 hours ago and is inside the
		// rating window.
		load(conferenceEnded(13));
		SessionDetailsActivity activity = open("session-09");
		assertEquals(activity.getString(R.string.sessionRating_heading_active), text(activity, R.id.sessionDetailEvaluationHeader));
		ViewGroup rows = activity.findViewById(R.id.sessionDetailEvaluationListLayout);
		assertEquals(5, rows.getChildCount()); // two star rows and the comment row, with dividers
		assertEquals(activity.getString(R.string.sessionRatingComments), ((TextView) rows.getChildAt(4).findViewById(R.id.evaluation_question)).getText().toString());
		View submit = activity.findViewById(R.id.sessionDetail_submit);
		// Submit stays disabled until both star rows (children 0 and 2) are rated; the comment is
		// optional.
		assertFalse(submit.isEnabled());
		stars(rows, 0).setRating(4);
		assertFalse(submit.isEnabled());
		stars(rows, 2).setRating(5);
		assertTrue(submit.isEnabled());

		// Enter in the comment field is consumed and hides the keyboard
		EditText comment = rows.getChildAt(4).findViewById(R.id.evaluation_comment);
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(activity).setCurrentFocus(comment); // Robolectric's Activity.getCurrentFocus
		keyboard.showSoftInput(comment, 0);
		// The Enter key event is consumed, the keyboard is hidden and no line break enters the
		// comment.
		assertTrue(comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals("", comment.getText().toString());

		// Submit stores the evaluation locally under the session id. The server query matches the
		// session id prefixed with the conference identifier, both ratings as numbers and the
		// empty comment.
		submit.performClick();
		assertFalse(new AppPreferences(activity).getSessionEvaluation(activity, "session-09").isEmpty());
		ParseObject[] sent = new ParseObject[1];
		boolean[] answered = new boolean[1];
		ParseQuery.getQuery("SessionRating")
				.whereEqualTo("sessionId", ConferenceIdentifier.getIdentifier(activity) + "-session-09")
				.whereEqualTo("sessionRating_question_content", 4)
				.whereEqualTo("sessionRating_question_speaker", 5)
				.whereEqualTo("sessionRatingComments", "")
				.getFirstInBackground((object, e) -> { sent[0] = object; answered[0] = true; });
		// The callback sets answered even when the query fails; a missing object then fails the
		// next assertion.
		waitFor(() -> answered[0]);
		assertTrue(sent[0] != null);
		assertReadOnly(activity);

		// reopened, the stored answers (with the empty comment last) come back read-only
		SessionDetailsActivity reopened = open("session-09");
		assertReadOnly(reopened);
		rows = reopened.findViewById(R.id.sessionDetailEvaluationListLayout);
		// Ratings 4 and 5 come back from storage; the comment field stays disabled.
		assertEquals(4f, stars(rows, 0).getRating(), 0f);
		assertEquals(5f, stars(rows, 2).getRating(), 0f);
		assertFalse(rows.getChildAt(4).findViewById(R.id.evaluation_comment).isEnabled());
	}

	@Test
	public void ratingIsOpenFromSessionStartUntilOneDayAfterConferenceEnd() throws Exception {
		load(conferenceEnded(13));
		// session-01 starts in 20 hours, so it shows the before-active heading and the controls
		// are closed.
		SessionDetailsActivity future = open("session-01");
		assertEquals(future.getString(R.string.sessionRating_heading_beforeActive), text(future, R.id.sessionDetailEvaluationHeader));
		assertClosed(future);

		// Ended 72 hours ago is more than a day past the end, so both the header and the submitted
		// notice are hidden.
		load(conferenceEnded(3 * 24));
		SessionDetailsActivity old = open("session-09");
		assertEquals(View.GONE, old.findViewById(R.id.sessionDetailEvaluationHeader).getVisibility());
		assertEquals(View.GONE, old.findViewById(R.id.sessionDetailEvaluationSubmitted).getVisibility());
		assertClosed(old);
	}

	@Test
	public void submitAfterTwoPmOffersTheConferenceEvaluation() throws Exception {
		// TimeZone.setDefault is global to the JVM, so the device zone is saved here and restored
		// in finally to keep other tests unaffected.
		TimeZone deviceZone = TimeZone.getDefault();
		try {
			load(conferenceEnded(13));
			// At a local hour of 10, submitting shows no dialog.
			TimeZone.setDefault(zoneWhereItIs(10));
			rateAndSubmit("session-07");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// At a local hour of 16, after 2 PM, submitting shows the popup; its positive button
			// starts InformationActivity once the looper has idled.
			TimeZone.setDefault(zoneWhereItIs(16));
			SessionDetailsActivity activity = rateAndSubmit("session-09");
			AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(popup.isShowing());
			assertEquals(activity.getString(R.string.conferenceEvalutionPopUp_message), shadowOf(popup).getMessage().toString());
			popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(InformationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			TimeZone.setDefault(deviceZone);
		}
	}

	/**
	 * Rates both star rows (3 and 2), which enables submit, then submits.
	 */
	private static SessionDetailsActivity rateAndSubmit(String sessionId) throws Exception {
		SessionDetailsActivity activity = open(sessionId);
		ViewGroup rows = activity.findViewById(R.id.sessionDetailEvaluationListLayout);
		stars(rows, 0).setRating(3);
		stars(rows, 2).setRating(2);
		activity.findViewById(R.id.sessionDetail_submit).performClick();
		return activity;
	}

	/**
	 * Read-only means that the submitted notice is shown, the heading is hidden and the controls
	 * are closed.
	 */
	private static void assertReadOnly(SessionDetailsActivity activity) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionDetailEvaluationSubmitted).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.sessionDetailEvaluationHeader).getVisibility());
		assertClosed(activity);
	}

	private static void assertClosed(SessionDetailsActivity activity) {
		// Closed means that the submit button's parent is hidden and the first star row is
		// disabled.
		assertEquals(View.GONE, ((View) activity.findViewById(R.id.sessionDetail_submit).getParent()).getVisibility());
		assertFalse(stars(activity.findViewById(R.id.sessionDetailEvaluationListLayout), 0).isEnabled());
	}

	private static RatingBar stars(ViewGroup rows, int index) {
		return rows.getChildAt(index).findViewById(R.id.evaluation_rating);
	}

	/** A device zone in which the local hour is now the given one, as close to UTC as possible. */
	private static TimeZone zoneWhereItIs(int hour) {
		// Example: at UTC hour 20 with a wanted hour of 16, (16 - 20 + 36) % 24 - 12 = 8 - 12 =
		// -4, so UTC-4 shows 16. The +36 keeps the dividend positive, and the result lies between
		// -12 and 11.
		int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
		// The offset is given in milliseconds; SimpleTimeZone with no rules has no daylight
		// saving, so the hour holds.
		return new SimpleTimeZone(offset * (int) HOUR, "test");
	}

	/**
	 * The sample conference moved so that its three days end the given hours ago; sessions 07 and
	 * 09 (last day) started seven hours before that end, session-01 starts in 20 hours.
	 */
	private static String conferenceEnded(long hoursAgo) throws Exception {
		// The conference end lies hoursAgo hours before now, and every other date is derived from
		// it.
		long end = System.currentTimeMillis() - hoursAgo * HOUR;
		JSONObject json = new JSONObject(sampleJson());
		// The conference starts 72 hours before its end.
		json.getJSONObject("conference").put("startDate", date(end - 72 * HOUR)).put("endDate", date(end));
		JSONArray sessions = json.getJSONArray("sessions");
		// Indices 6 and 8 are the zero-based positions of session-07 and session-09; each gets a
		// one-hour slot.
		for (int i : new int[] {6, 8}) {
			sessions.getJSONObject(i).put("startDate", date(end - 7 * HOUR)).put("endDate", date(end - 6 * HOUR));
		}
		long future = System.currentTimeMillis() + 20 * HOUR;
		// Index 0 is session-01, moved 20 hours into the future.
		sessions.getJSONObject(0).put("startDate", date(future)).put("endDate", date(future + HOUR));
		return json.toString();
	}

	private static String date(long millis) {
		// The literal 'Z' is right only because the formatter's zone is set to UTC on the next
		// line.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}

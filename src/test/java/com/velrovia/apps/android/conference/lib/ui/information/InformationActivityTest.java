/*
 * Robolectric tests for InformationActivity, covering the map, floor-plan and privacy buttons and
 * the conference evaluation block. The evaluation block's state depends on the conference dates,
 * the survey opt-out preference and a repeating server status query. Each test loads conference
 * data through ConferenceData and builds a fresh activity with start(), then clicks views or
 * drives the main looper. Background work is awaited by polling with waitFor. The evaluation tests
 * share state through AppPreferences (the locally and server submitted flags) and through the
 * server record written by markEvaluatedOnServer. That record must be saved before the activity's
 * next status query if the query is to find it.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.StandInTestCase;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class InformationActivityTest extends StandInTestCase {

	/**
	 * Milliseconds in a day, used to move conference dates relative to now; for example -DAY / 2
	 * places the end twelve hours ago.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Builds the activity and runs it through setup, so create, start and resume are done; each
	 * call yields a new instance that reads the current ConferenceData and preferences.
	 */
	private static InformationActivity start() {
		return Robolectric.buildActivity(InformationActivity.class).setup().get();
	}

	/**
	 * Reads the evaluation header text, which is how the tests tell which evaluation state (before
	 * active, active or sent) the screen chose.
	 */
	private static String header(InformationActivity activity) {
		return ((TextView) activity.findViewById(R.id.information_feedback_header)).getText().toString();
	}

	@Test
	public void buttonsOpenMapFloorPlanAndPrivacy() throws Exception {
		ConferenceData.load(ConferenceData.sample());
		InformationActivity activity = start();

		// The first click sends ACTION_VIEW with a geo URI made of the coordinates and the
		// URL-encoded place name and address as the query.
		activity.findViewById(R.id.location_map).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:52.5219,13.4132?q=Demo%20Congress%20Center%2CAlexanderplatz%201%2C10178%20Berlin",
				map.getDataString());

		// With no app for geo URIs, the place opens as a web maps URL.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The web URL is registered below for a browser activity, so the activity's fallback must
		// build exactly this string, spaces included.
		String web = "https://www.google.com/maps/place/Demo Congress Center/@52.5219,13.4132";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// The resolve info is keyed on this exact intent, so the second click can start only the
		// web URL, not the geo URI.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		activity.findViewById(R.id.location_map).performClick();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

		// The room plan and privacy buttons start explicit intents, checked by the target
		// component's class name.
		activity.findViewById(R.id.locationRoomPlan).performClick();
		assertEquals(ImageViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.locationPrivacy).performClick();
		assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void evaluationWaitsForStartAndDisappearsADayAfterEnd() throws Exception {
		ConferenceData.load(ConferenceData.sample());
		InformationActivity before = start();
		Button button = (Button) before.findViewById(R.id.information_feedback);
		// With the sample's own dates the header shows the before-active text and the button stays
		// disabled.
		assertEquals(before.getString(R.string.conferenceEvaluation_heading_beforeActive), header(before));
		assertFalse(button.isEnabled());

		forgetConference();
		// The conference ended two days ago, which is more than a day past its end, so both the
		// header and the button's surrounding container are hidden.
		ConferenceData.load(ConferenceData.withDates(ConferenceData.sample(), -4 * DAY, -2 * DAY));
		InformationActivity after = start();
		assertEquals(View.GONE, after.findViewById(R.id.information_feedback_header).getVisibility());
		// The button's parent's parent is the container that is hidden as a whole, not the button
		// itself.
		assertEquals(View.GONE, ((View) after.findViewById(R.id.information_feedback).getParent().getParent()).getVisibility());

		// Opting out of surveys hides the whole evaluation block.
		new AppPreferences(RuntimeEnvironment.getApplication()).setPrivacySurvey(true);
		// A new activity is started so that it reads the survey opt-out that was just stored.
		assertEquals(View.GONE, start().findViewById(R.id.information_feedback_layout).getVisibility());
	}

	@Test
	public void finishedSurveyShowsQrCodeOfDeviceIdAndIsSent() throws Exception {
		// Ended half a day ago: the evaluation is still open.
		ConferenceData.load(ConferenceData.withDates(ConferenceData.sample(), -3 * DAY, -DAY / 2));
		final InformationActivity activity = start();
		final Button button = (Button) activity.findViewById(R.id.information_feedback);
		// The button is enabled after background work, so the test polls instead of asserting at
		// once.
		waitFor(() -> button.isEnabled());
		assertEquals(activity.getString(R.string.conferenceEvaluation_heading_active), header(activity));

		// The click shows a dialog whose content view has an ImageView as its first child, holding
		// the QR code bitmap.
		button.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
		// The bitmap's ARGB pixels are decoded with ZXing, and the text must equal the device info
		// string.
		Bitmap qr = ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals(MyApp.getInstance().getDeviceInfo(), decoded);

		// Submission to the server finishes in the background, so the test waits for the server
		// flag. Then the local flag, the sent header and the completed button title must all hold,
		// with the button still enabled.
		final AppPreferences prefs = new AppPreferences(activity);
		waitFor(() -> prefs.isEvaluationSubmittedInServer());
		assertTrue(prefs.isEvaluationSubmittedLocally());
		assertEquals(activity.getString(R.string.conferenceEvaluation_heading_sent), header(activity));
		assertEquals(activity.getString(R.string.information_surveyButton_completedTitle), button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void evaluationStoredOnServerIsAskedForAgainUntilFound() throws Exception {
		ConferenceData.load(ConferenceData.withDates(ConferenceData.sample(), -3 * DAY, -DAY / 2));
		// Uptime is captured before start so the check below can see a task scheduled at least one
		// second later.
		final long started = SystemClock.uptimeMillis();
		final InformationActivity activity = start();
		final AppPreferences prefs = new AppPreferences(activity);
		// The status query finds nothing and is planned again one second later.
		waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= started + 1000);
		// The server held no record yet, so the local flag is still false.
		assertFalse(prefs.isEvaluationSubmittedLocally());

		// Meanwhile the server learns of this user's evaluation.
		markEvaluatedOnServer();
		// Advancing the main looper by one second runs the scheduled retry, which now finds the
		// record and sets both flags.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> prefs.isEvaluationSubmittedLocally());
		assertTrue(prefs.isEvaluationSubmittedInServer());
		assertEquals(activity.getString(R.string.conferenceEvaluation_heading_sent), header(activity));
	}

	@Test
	public void statusQueryStopsOnceTheScreenIsLeft() throws Exception {
		ConferenceData.load(ConferenceData.withDates(ConferenceData.sample(), -3 * DAY, -DAY / 2));
		final long started = SystemClock.uptimeMillis();
		InformationActivity activity = start();
		waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= started + 1000);
		// Finishing the activity must stop further retries; the rest of the test checks that none
		// runs.
		activity.finish();

		markEvaluatedOnServer();
		// For two seconds of wall time the looper is advanced a second at a time, with short
		// sleeps that let background threads work. Any retry still alive would find the server
		// record and set the local flag.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(10);
		}
		assertFalse(new AppPreferences(activity).isEvaluationSubmittedLocally());
	}

	@Test
	public void optedOutOfSurveysTheServerStatusIsStillTakenOver() throws Exception {
		ConferenceData.load(ConferenceData.withDates(ConferenceData.sample(), -3 * DAY, -DAY / 2));
		final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		// The opt-out is stored and the server record saved before the activity starts. The status
		// is still copied into the local flag even though the block stays hidden.
		prefs.setPrivacySurvey(true);
		markEvaluatedOnServer();

		InformationActivity activity = start();
		waitFor(() -> prefs.isEvaluationSubmittedLocally());
		// Idling the looper applies the UI updates posted after the flag changed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.information_feedback_layout).getVisibility());
	}

	/**
	 * Saves an evaluation for this user through Analytics and blocks until the SaveCallback runs.
	 * The one-element array lets the anonymous callback set a flag that the polling lambda can
	 * read. done sets the flag whatever the ParseException is.
	 */
	private static void markEvaluatedOnServer() throws Exception {
		final boolean[] saved = {false};
		Analytics.markConferenceEvaluated(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				saved[0] = true;
			}
		});
		waitFor(() -> saved[0]);
	}
}

/*
 * Calls DashboardActivity.startCountdown directly with ISO dates computed from the current time,
 * idles the main looper, and reads countdown_textView. The text has a date-range line and a
 * remaining-time line; countdownLine returns only the second. The second test uses Robolectric's
 * looper clock to show two things. A later startCountdown replaces the running one. Once the
 * activity is destroyed, no tick writes to the view.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.StandInTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The countdown line under the date range on the dashboard (DashboardActivity.startCountdown).
 */
public class DashboardCountdownTest extends StandInTestCase {

	private static final long HOUR = 60 * 60 * 1000L;
	/**
	 * Both are in milliseconds and well inside a long, e.g. 14 * DAY = 1,209,600,000.
	 */
	private static final long DAY = 24 * HOUR;

	private DashboardActivity activity;

	@Test
	public void countdownWordsAndDateRange() throws Exception {
		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ApiCalls.awaitNone();

		// Half an hour more than each span, so the whole units stay the same while the test runs.
		assertEquals("1 week 1 day and 1 hour to go", countdownLine(7 * DAY + DAY + HOUR + HOUR / 2));
		assertEquals("2 weeks 3 days and 5 hours to go", countdownLine(14 * DAY + 3 * DAY + 5 * HOUR + HOUR / 2));
		// With no whole days, the line shows hours only.
		assertEquals("5 hours to go", countdownLine(5 * HOUR + HOUR / 2));
		// Once days are shown, hours appear even when zero.
		assertEquals("2 days and 0 hours to go", countdownLine(2 * DAY + HOUR / 2));

		// In one month, only the end carries the month; across months, both sides do, with ordinal
		// suffixes on each day.
		assertTrue(countdown("2027-05-10T07:00:00.000Z", "2027-05-12T16:00:00.000Z").startsWith("10th – 12th May 2027\n"));
		assertTrue(countdown("2027-04-30T07:00:00.000Z", "2027-05-02T16:00:00.000Z").startsWith("30th Apr – 2nd May 2027\n"));
	}

	@Test
	public void newCountdownReplacesTheRunningOneAndStopsWithTheScreen() throws Exception {
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		activity = controller.get();
		ApiCalls.awaitNone();

		// Half a minute into the sample's countdown, which ticks once a minute, a newer one takes
		// its place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Only the date line is kept, since the remaining-time line changes as the clock moves.
		String dates = countdown("2027-06-23T07:00:00.000Z", "2027-06-25T16:00:00.000Z").split("\n")[0];
		// 61 seconds in total passes the first countdown's one-minute tick. If that countdown were
		// still running, it would put the sample's dates back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(text().startsWith(dates + "\n"));

		controller.pause().stop().destroy();
		TextView view = (TextView) activity.findViewById(R.id.countdown_textView);
		// The text is cleared by hand, so any tick after destroy would show up as new text.
		view.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("", text());
	}

	/** The second line for a conference starting after the given span and lasting two days. */
	private String countdownLine(long untilStart) {
		long start = System.currentTimeMillis() + untilStart;
		// The end is two days after the start.
		String text = countdown(iso(start), iso(start + 2 * DAY));
		return text.substring(text.indexOf('\n') + 1);
	}

	private String countdown(String startDate, String endDate) {
		activity.startCountdown(startDate, endDate);
		shadowOf(Looper.getMainLooper()).idle();
		return text();
	}

	private String text() {
		return ((TextView) activity.findViewById(R.id.countdown_textView)).getText().toString();
	}

	private static String iso(long millis) {
		// UTC with a literal Z and millisecond precision matches the sample's date strings;
		// Locale.ENGLISH keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}

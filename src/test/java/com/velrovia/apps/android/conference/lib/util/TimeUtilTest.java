package com.velrovia.apps.android.conference.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rules the dashboard (date range, countdown), schedule, evaluation cutoffs, ticket/banner hiding
 * and the Twitter list rest on. The conference zone (plist time_zone) is Europe/Berlin.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	private static String iso(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	@Test
	public void parsesIsoWithMillisAndOldFormatInConferenceZone() {
		assertEquals(1809932400000L, TimeUtil.parseDate("2027-05-10T07:00:00.000Z").getTime());
		assertEquals(1809932400000L, TimeUtil.getMillis("2027-05-10T09:00:00.000+0200"));
		// "dd.MM.yyyy HH:mm" is read as conference (Berlin, summer time) local time
		assertEquals(1809932400000L, TimeUtil.parseDate("10.05.2027 09:00").getTime());
		// unreadable text gives the current time, never null
		assertTrue(Math.abs(TimeUtil.parseDate("soon").getTime() - System.currentTimeMillis()) < MINUTE);
	}

	@Test
	public void formatsDateRangeInConferenceZone() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("10th – 12th May 2027",
				TimeUtil.formatDateRange(res, "2027-05-10T07:00:00.000Z", "2027-05-12T16:00:00.000Z"));
		// 22:30 UTC on 30 April is already 1 May in Berlin, so this is the same-month branch
		assertEquals("1st – 2nd May 2027",
				TimeUtil.formatDateRange(res, "2027-04-30T22:30:00.000Z", "2027-05-02T16:00:00.000Z"));
		// different months: short month names on both sides, year of the start
		assertEquals("23rd Jun – 11th Jul 2027",
				TimeUtil.formatDateRange(res, "2027-06-23T07:00:00.000Z", "2027-07-11T16:00:00.000Z"));
	}

	@Test
	public void futureAndOneDayBoundaries() {
		long now = System.currentTimeMillis();
		assertTrue(TimeUtil.isInFuture(iso(now + 2 * MINUTE)));
		assertFalse(TimeUtil.isInFuture(iso(now - 2 * MINUTE)));
		assertFalse(TimeUtil.isOlderThanOneDay(iso(now - 24 * HOUR + 2 * MINUTE)));
		assertTrue(TimeUtil.isOlderThanOneDay(iso(now - 24 * HOUR - 2 * MINUTE)));
	}

	@Test
	public void formatsRelativeTime() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		long now = System.currentTimeMillis();
		assertEquals("Just now", TimeUtil.formatRelativeTime(res, now - 30 * 1000));
		assertEquals("Just now", TimeUtil.formatRelativeTime(res, now + 5 * MINUTE));
		assertEquals("5 min ago", TimeUtil.formatRelativeTime(res, now - 5 * MINUTE - 1000));
		assertEquals("3 h ago", TimeUtil.formatRelativeTime(res, now - 3 * HOUR - MINUTE));
		assertEquals("Yesterday", TimeUtil.formatRelativeTime(res, now - 26 * HOUR));
		assertEquals("May 6th", TimeUtil.formatRelativeTime(res, 1778068800000L));
	}
}

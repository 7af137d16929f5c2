/*
 * Parses the conference's date strings and formats them for date ranges, times, day headers and
 * tweet ages, and compares stamps with the current time. parseDate and formatTime get their
 * formats from newFormat, which applies the conference time zone; its id is read from the plist on
 * first use and kept in a static field. Output is German or English, as locale() picks from the
 * device default. isInFuture and isOlderThanOneDay build calendars in that zone and pass them to
 * isAfterNow, which compares them field by field.
 */
package com.velrovia.apps.android.conference.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	private static String timeZoneId;

	/**
	 * A trailing "Z" is rewritten to the numeric offset "+0000" for the ZZZ field, so
	 * "2015-05-04T09:30:00.000Z" is parsed as "2015-05-04T09:30:00.000+0000".
	 */
	public static Date parseDate(String dateString) {
		if (dateString.endsWith("Z"))
		{
			dateString = dateString.substring(0, dateString.length() - 1) + "+0000";
		}
		// Returned when neither pattern matches, so callers get the current time instead of null.
		Date parsed = new Date();

		try {
			parsed = newFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", Locale.ENGLISH).parse(dateString);
		} catch (ParseException e) {
			try {
				AppLogger.logDebug("TimeUtil", "Trying the old way with dd.MM.yyyy HH:mm");
				// Fallback for strings such as "04.05.2015 09:30", read in the conference zone; if
				// this also fails, the error is only logged.
				parsed = newFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).parse(dateString);
			} catch (ParseException e1) {
				AppLogger.logCaughtException("TimeUtil", e1);
			}
		}
		return parsed;
	}

	private static TimeZone getTimeZone() {
		return TimeZone.getTimeZone(getTimeZoneId());
	}

	private static String getTimeZoneId() {
		if (timeZoneId == null) {
			timeZoneId = ConfAppPlistParser.getTimeZone(MyApp.getInstance().getResources());
		}

		return timeZoneId;
	}

	public static int getYear(String date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parseDate(date));
		return cal.get(Calendar.YEAR);
	}

	public static Date now() {
		return new Date();
	}

	public static String currentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS Z").format(now());
	}

	/**
	 * Joins two parts with the dashboard_date_divider format. In English, 4 to 6 May 2015 gives
	 * "4th" and "6th May 2015", and 30 April to 2 May gives "30th Apr" and "2nd May 2015". Only
	 * the start year is shown.
	 */
	public static String formatDateRange(Resources resources, String startDate, String endDate) {
		Calendar cal = Calendar.getInstance(getTimeZone());
		Date parsedStart = parseDate(startDate);
		Date parsedEnd = parseDate(endDate);

		cal.setTime(parsedStart);
		int startMonth = cal.get(Calendar.MONTH);
		int startYear = cal.get(Calendar.YEAR);
		int startDay = cal.get(Calendar.DAY_OF_MONTH);

		cal.setTime(parsedEnd);
		int endMonth = cal.get(Calendar.MONTH);
		int endDay = cal.get(Calendar.DAY_OF_MONTH);

		if (startMonth == endMonth) {
			cal.setTime(parsedStart);
			String startString = formatDayOfMonth(startDay);
			String endString = formatDayOfMonth(endDay) + " " + getMonthNameLong(cal) + " "
					+ startYear;
			return String.format(resources.getString(R.string.dashboard_date_divider), startString,
					endString);
		} else {
			// cal still holds the end date, so the end's short month is read before cal switches
			// back to the start.
			String endString = formatDayOfMonth(endDay) + " " + getMonthName(cal) + " " + startYear;
			cal.setTime(parsedStart);
			String startString = formatDayOfMonth(startDay) + " " + getMonthName(cal);
			return String.format(resources.getString(R.string.dashboard_date_divider), startString,
					endString);
		}
	}

	public static String formatDate(Date parsedDate) {
		return DateFormat.format("yyyy-MM-dd", parsedDate).toString();
	}

	/**
	 * Picks the coarsest unit. A delta of 26 hours gives days 1 and "yesterday", 90 minutes gives
	 * 1 hour, and 59 seconds gives 0 minutes, which formatMinutesAgo turns into the just-now text.
	 * A tweetTime in the future makes delta negative and ends the same way.
	 */
	public static String formatRelativeTime(Resources resources, long tweetTime) {
		long delta = System.currentTimeMillis() - tweetTime;
		// convert to days
		int days = (int) (delta / DateUtils.DAY_IN_MILLIS);
		if (days >= 1) {
			return formatDaysAgo(resources, days, tweetTime);
		}

		// get the number of hours
		long hours = delta / DateUtils.HOUR_IN_MILLIS;
		if (hours >= 1) {
			return formatHoursAgo(resources, (int) hours);
		}

		// return minutes
		long minutes = delta / DateUtils.MINUTE_IN_MILLIS;
		return formatMinutesAgo(resources, (int) minutes);
	}

	private static String ordinalSuffix(int day) {
		// 11 to 13 take "th" before the last digit is checked, so 11 gives "11th" while 21 gives
		// "21st" and 22 gives "22nd".
		if (day >= 11 && day <= 13) {
			return "th";
		}
		switch (day % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}

	private static String formatDayOfMonth(int day) {

		String dayOfMonth = "";
		// Days outside 1..31 give an empty string; German appends a period ("4."), English the
		// ordinal suffix ("4th").
		if (day >= 1 && day <= 31) {
			dayOfMonth = Integer.toString(day);
			if (locale().equals(Locale.GERMAN)) {
				dayOfMonth = dayOfMonth + ".";
			} else {
				dayOfMonth = dayOfMonth + ordinalSuffix(day);
			}
		}
		return dayOfMonth;
	}

	private static String formatDaysAgo(Resources resources, int days, long tweetTime) {
		if (days == 1) {
			return resources.getString(R.string.yesterday);
		} else {
			// For two or more days, the tweet's short month and then its day, read in the device's
			// default zone, fill twitter_tweet_on.
			String onPattern = resources.getString(R.string.twitter_tweet_on);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(tweetTime);
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			return String.format(onPattern, cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale()), formatDayOfMonth(dayOfMonth));
		}
	}

	private static Locale locale() {
		// Only German and German (Germany) map to German; any other default, German (Austria)
		// included, falls back to English.
		if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
			return Locale.GERMAN;
		}
		else {
			return Locale.ENGLISH;
		}
	}

	public static String formatTimeRange(String startTime, String endTime) {
		return formatTime(startTime) + " - " + formatTime(endTime);
	}

	private static String formatTime(String time) {
		String timePattern;
		Locale locale = locale();
		// Identity comparison works because locale() returns one of the two Locale constants.
		// German gives "09:30" and English "9:30 AM", both in the conference zone.
		if (locale == Locale.GERMAN) {
			timePattern = "HH:mm";
		} else {
			timePattern = "h:mm a";
		}
		return newFormat(timePattern, locale).format(parseDate(time));
	}

	private static String formatHoursAgo(Resources resources, int hours) {
		return hours + " " + resources.getString(R.string.twitter_tweet_hour);
	}

	public static long getMillis(String dateString) {
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		cal.setTime(parseDate(dateString));
		return cal.getTimeInMillis();
	}

	private static String formatMinutesAgo(Resources resources, int minutes) {
		// prevent zero or negative numbers
		if (minutes > 0) {
			return minutes + " " + resources.getString(R.string.twitter_tweet_minute);
		}
		return resources.getString(R.string.twitter_tweet_just_now);
	}

	private static String getMonthNameLong(Calendar cal) {
		return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale());
	}

	private static String getMonthName(Calendar cal) {
		return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale());
	}

	/**
	 * English gives "Monday, 4 May 2015" with no ordinal suffix, German gives "Montag, 4. Mai
	 * 2015"; fields are read in the device's default zone.
	 */
	public static String formatDayHeader(Date day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		String dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
		String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
				locale());
		String monthName = getMonthNameLong(calendar);
		if (locale().equals(Locale.GERMAN)) {
			dayOfMonth = dayOfMonth + ".";
		}
		return dayOfWeek + ", " + dayOfMonth + " " + monthName + " "
				+ calendar.get(Calendar.YEAR);
	}

	/**
	 * Builds the short weekday, the date in the device's own date format, " / " and then the time
	 * range; the weekday is read in the device zone, the times in the conference zone.
	 */
	public static String formatDateTime(Context context, String startDate, String endDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parseDate(startDate));

		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale()) + " "
				+ DateFormat.getDateFormat(context).format(parseDate(startDate)) + " / "
				+ formatTimeRange(startDate, endDate);
	}

	private static SimpleDateFormat newFormat(String pattern, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(getTimeZone());
		return format;
	}

	public static boolean isAfterCutoff() {
		// Hour and minute are read in the device's default zone and seconds are ignored, so
		// 14:00:59 is not after the cutoff and 14:01 is.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// 14:00 is the cutoff
		return (hour > 14) || (hour == 14 && minute > 0);
	}

	/**
	 * True once the stamp plus 24 hours is no longer in the future: a stamp from 25 hours ago
	 * gives true, one from 23 hours ago gives false.
	 */
	public static boolean isOlderThanOneDay(String date) {
		Date parsed = parseDate(date);
		Calendar cal = Calendar.getInstance(getTimeZone());
		cal.setTime(parsed);
		Calendar oneDayLater = Calendar.getInstance(getTimeZone());
		oneDayLater.setTimeInMillis(cal.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);

		return !isAfterNow(oneDayLater);
	}

	/**
	 * True when cal is later than now, down to the second. Field values are compared, so now is
	 * taken in cal's zone.
	 */
	public static boolean isAfterNow(Calendar cal) {
		Calendar now = Calendar.getInstance(cal.getTimeZone());
		// Fields are compared from year down to second and milliseconds are ignored, so a cal
		// within the same second as now gives false.
		return (now.get(Calendar.YEAR) < cal.get(Calendar.YEAR))
				|| ((now.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
						&& (
						((now.get(Calendar.DAY_OF_YEAR) < cal.get(Calendar.DAY_OF_YEAR)))
								|| ((now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
								&& ((now.get(Calendar.HOUR_OF_DAY) < cal.get(Calendar.HOUR_OF_DAY))
								|| ((now.get(Calendar.HOUR_OF_DAY) == cal.get(Calendar.HOUR_OF_DAY))
								&& ((now.get(Calendar.MINUTE) < cal.get(Calendar.MINUTE))
								|| ((now.get(Calendar.MINUTE) == cal.get(Calendar.MINUTE))
								&& (now.get(Calendar.SECOND) < cal.get(Calendar.SECOND)))
						))
				))));
	}

	public static boolean isInFuture(String date) {
		Date parsed = parseDate(date);
		Calendar cal = Calendar.getInstance(getTimeZone());
		cal.setTime(parsed);

		return isAfterNow(cal);
	}
}

/*
 * Displays a conference schedule as one pager page per day, each with a list of sessions fed by a
 * cursor loader whose id equals the page's position. The drawer's conference, language and track
 * choices and the favorites toggle are written to AppPreferences, and every FilteredSessionsLoader
 * reads them when it is created, so restarting a page's loader through startDayLoader is how a
 * filter change reaches the list. onCreate builds the drawer, and each onResume builds the day
 * views and restarts all their loaders. onLoadFinished finds the target list by loader id.
 * currentItem carries the selected page across saved state, page swipes, the today default and
 * session clicks.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.CursorLoader;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.model.KeyValue;
import com.velrovia.apps.android.conference.lib.ui.common.widget.SegmentedGroup;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivity;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.logging.ErrorReporter;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.ui.adapter.DrawerListAdapter;
import com.velrovia.apps.android.conference.lib.ui.adapter.DrawerListAdapter.DrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows one pager page per schedule day and a drawer of conference, language and track filters.
 * The methods onLoadFinished(), onCreateLoader() and onLoaderReset() below feed each day page's
 * list with a FilteredSessionsLoader.
 */
public class ScheduleActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Drawer clicks pass the list position straight to applyFilter, which indexes filterItems with
	 * it; this works because setupDrawer builds the drawer adapter from that same list in the same
	 * order.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			applyFilter(position);
		}
	}

	/**
	 * Loads the sessions of a single day, filtered by the conference,
	 * language, track and favorites settings stored in the preferences.
	 */
	private static final class FilteredSessionsLoader extends CursorLoader {

		/**
		 * The activity passes in its own lazily created DAO, and the activity's onDestroy closes
		 * it.
		 */
		private ConferenceDao conferenceDb;
		/**
		 * The filter fields are a snapshot taken in the constructor, so later preference changes
		 * never reach this loader instance; a new loader must be created to see them.
		 */
		private String conferenceFilter;
		private String languageFilter;
		private String trackFilter;
		private boolean favoritesOnly;
		private String day;

		/**
		 * Create a loader to exercise the conference database and filter the
		 * full set of values.
		 * 
		 * @param context
		 * @param db
		 *        cursor-friendly conference database
		 * @param day
		 *        retrieve sessions of this day only
		 */
		public FilteredSessionsLoader(final Context context, final ConferenceDao db,
				final String day) {
			super(context);
			conferenceDb = db;
			// Preferences are read here on the calling thread, not in loadInBackground, which
			// fixes the filter values for this load.
			AppPreferences prefs = new AppPreferences(context);
			conferenceFilter = prefs.getConferenceFilter();
			languageFilter = prefs.getLanguageFilter();
			trackFilter = prefs.getTrackFilter();
			favoritesOnly = prefs.isShowingOnlyFavorites();
			this.day = day;
		}

		/**
		 * Maps the stored filter keys to DAO arguments, passing null for "all". For example,
		 * conference "conference_filter_all", language "all" and track "t1" become
		 * getSessionsFiltered(null, null, "t1", favoritesOnly, day). The four branches below cover
		 * every conference and track combination.
		 */
		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			// Construct the new query in the form of a Cursor.
			String language = null;
			// The language stays null unless UrlUtil.hasValue accepts the stored value and that
			// value is not the "all" key.
			if (UrlUtil.hasValue(languageFilter)
					&& !languageFilter.equals("all")) {
				language = languageFilter;
			}

			if (conferenceFilter.equals("conference_filter_all")) {
				if (trackFilter.equals("track_filter_all")) {
					cursor = conferenceDb.getSessionsFiltered(
							null, language, null,
							favoritesOnly, day);
				} else {
					cursor = conferenceDb.getSessionsFiltered(
							null, language, trackFilter,
							favoritesOnly, day);
				}
			} else {
				if (trackFilter.equals("track_filter_all")) {
					cursor = conferenceDb.getSessionsFiltered(
							conferenceFilter, language, null,
							favoritesOnly, day);
				} else {
					cursor = conferenceDb.getSessionsFiltered(
							conferenceFilter, language, trackFilter,
							favoritesOnly, day);
				}
			}
			// onLoadFinished treats a null result as "no entries" and shows the empty-state text
			// in place of the list.
			return cursor;
		}
	}

	private static final String TAG = "ScheduleActivity";
	private ViewPager pager;
	/**
	 * -1 means no page has been chosen yet. The value is restored from saved state, set on page
	 * selection, set by selectCurrentDay and saved before opening session details.
	 */
	private int currentItem = -1;
	private DrawerLayout drawer;
	private StickyListHeadersListView leftDrawer;
	/**
	 * Element i of this list is drawer row i. It is rebuilt from scratch on every setupDrawer
	 * call.
	 */
	private List<DrawerItem> filterItems;
	/**
	 * Created on first use by getConferenceDb and released in onDestroy.
	 */
	private ConferenceDao conferenceDb;

	/**
	 * Runs on every onResume. Day views are rebuilt each time, but the adapter and its listeners
	 * are installed only on the first call, so later calls use the new views just for their tags
	 * and positions when restarting loaders. Results still land on the adapter's own pages,
	 * matched by position.
	 */
	private void setupPager() {
		List<View> dayViews = buildDayViews();
		pager = (ViewPager) findViewById(R.id.schedulePager);

		// the adapter shouldn't need re-creating after creation of the pager.
		if (pager.getAdapter() == null) {
			final SessionPagerAdapter adapter = new SessionPagerAdapter(dayViews);
			pager.setAdapter(adapter);
			pager.setCurrentItem(currentItem);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Recorded so onSaveInstanceState can restore the page after recreation.
					currentItem = position;
					adapter.showPageToast(position);
				}
			});

			if (adapter.getCount() == 0) {
				// An empty adapter happens when buildDayViews returns no pages, either because the
				// conference is null or because its dates are empty.
				ErrorReporter.logCorruptSchedule(TAG, "Adapter count zero. No data to display");
			}

			// prep the title of the first page and show current it via a toast
			adapter.showPageToast(0);

			// choose intelligent default
			if (currentItem == -1) {
				// The "today" default applies only when neither saved state nor a swipe has set
				// currentItem.
				Conference conference = ConferenceRepository.getInstance().loadConference(getConferenceDb(),
						getResources());
				if (conference != null) {
					String firstDay = conference.getStartDate();
					String lastDay = conference.getEndDate();
					if (!firstDay.isEmpty() && !lastDay.isEmpty()) {
						// selectCurrentDay changes currentItem only when today falls within the
						// conference range. Otherwise it stays -1.
						selectCurrentDay(firstDay, lastDay);
					}
				}
			}

			pager.setCurrentItem(currentItem);
		}

		// load data and render views
		refreshDayLoaders(dayViews);
	}

	/**
	 * Creates the page view for the given day, titled with the next entry of titles.
	 * 
	 * @param day
	 *        the date to display
	 * @param titles
	 *        iterator over the page titles; its next title is used for this view
	 * @param position
	 *        the page's position in the pager (1-based)
	 * @return A view configured to present items corresponding to the given day
	 */
	private View createDayView(String day, Iterator<String> titles, int position) {
		// This call consumes one title from the shared iterator. The hasNext check further down is
		// therefore true only if a later page exists. For example, with three titles, the call for
		// position 3 leaves hasNext false and hides the right arrow.
		String label = titles.next();
		// The pager index is zero-based. For example, position 2 gives index 1, so its left arrow
		// goes to page 0 and its right arrow to page 2.
		final int currentPosition = position - 1;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the attachToRoot flag is ignored and the inflated layout is returned
		// unattached, ready for the pager adapter.
		View dayView = inflater.inflate(R.layout.schedule_list, null, true);

		//title
		TextView title = (TextView) dayView.findViewById(R.id.scheduleTitle);
		title.setText(label);

		// left button. hidden if first day
		ImageView left = (ImageView) dayView.findViewById(R.id.scheduleLeft);
		if (position == 1) {
			left.setVisibility(View.INVISIBLE); // important to preserve space for centering
		} else {
			ViewHelper.setClickListenerWithFeedback(left, new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(currentPosition - 1, true);
				}
			});
		}

		// right button. invisible if last day. otherwise, clicking the right
		// button passes the baton to the
		// pager to show the page to the right.
		ImageView right = (ImageView) dayView.findViewById(R.id.scheduleRight);
		if (titles.hasNext()) {
			ViewHelper.setClickListenerWithFeedback(right, new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(currentPosition + 1, true);
				}
			});
		} else {
			right.setVisibility(View.INVISIBLE);
		}

		// The day id in the tag is read back by refreshDayLoaders, reloadAllDays and the favorite
		// listener to restart this page's loader.
		dayView.setTag(day);
		return dayView;
	}

	/**
	 * Returns a populated list of pre-configured day views for the scheduling
	 * pager.
	 * 
	 * @return the day views
	 */
	private List<View> buildDayViews() {
		// The two lists are filled in lockstep so that the id and title iterators further down
		// stay aligned page by page.
		ArrayList<String> dayIds = new ArrayList<String>();
		ArrayList<String> pageTitles = new ArrayList<String>();
		Conference conference = ConferenceRepository.getInstance().loadConference(
				getConferenceDb(), getResources());

		// A missing conference yields zero pages, which setupPager then reports.
		if (conference == null) {
			ErrorReporter.logCorruptSchedule(TAG, "Conference is null.");
			return new ArrayList<View>();
		}

		// The dated layout is used only if every conference has finalised session dates, and also
		// when there are no conferences at all.
		if (allSessionDatesFinalised()) {
			// First day of schedule
			String firstDay = conference.getStartDate();
			// Last day of schedule
			String lastDay = conference.getEndDate();
			if (!firstDay.isEmpty() && !lastDay.isEmpty()) {
				// First day of schedule as Date
				Date firstDate = TimeUtil.parseDate(firstDay);
				// Last day of schedule as Date
				Date lastDate = TimeUtil.parseDate(lastDay);

				// append the first day, and the title
				dayIds.add(TimeUtil.formatDate(firstDate));
				// After the first day, the loop adds one day per DAY_IN_MILLIS step while the next
				// step does not pass the end date. For example, a start of the 10th and an end of
				// the 12th at the same time of day give three pages: the 10th, the 11th and the
				// 12th.
				pageTitles.add(TimeUtil.formatDayHeader(firstDate));

				// Continue looping until lastDate is reached
				while (firstDate.getTime() + DateUtils.DAY_IN_MILLIS <= lastDate.getTime()) {
					// increment the date counter by 1 day (86400 seconds)
					firstDate.setTime(firstDate.getTime() + DateUtils.DAY_IN_MILLIS);

					// append the next day, and the title
					dayIds.add(TimeUtil.formatDate(firstDate));
					pageTitles.add(TimeUtil.formatDayHeader(firstDate));
				}
			} else {
				// Empty start or end dates give no pages.
				ErrorReporter.logCorruptSchedule(TAG, "Cursor is empty.");
				return new ArrayList<View>();
			}

			Iterator<String> idIterator = dayIds.iterator();
			Iterator<String> pageTitleIterator = pageTitles.iterator();
			int position = 1;
			List<View> views = new ArrayList<View>();
			while (pageTitleIterator.hasNext()) {
				// The id iterator is advanced here and the title iterator inside createDayView, so
				// each call pairs one id with one title. The position passed is 1-based.
				views.add(createDayView(idIterator.next(), pageTitleIterator, position++));
			}

			return views;
		}
		// otherwise show a single page without a date
		else {
			List<View> views = new ArrayList<View>();
			// This single undated page has a null tag, so its loader is started with a null day.
			views.add(createEmptyDayView());
			return views;
		}
	}

	/**
	 * Generates an empty day view for usage when meeting dates are TBD.
	 * 
	 * @return blank day
	 */
	private View createEmptyDayView() {
		// Inflate the page layout holding the header
		// and the ListView for the sessions of this day
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dayView = inflater.inflate(R.layout.schedule_list, null, true);

		//Date. Title.
		((TextView) dayView.findViewById(R.id.scheduleTitle))
				.setText(R.string.sessionDateTBA_title);

		// left button. hidden
		ImageView left = (ImageView) dayView.findViewById(R.id.scheduleLeft);
		left.setVisibility(View.INVISIBLE);

		// right button. hidden
		ImageView right = (ImageView) dayView.findViewById(R.id.scheduleRight);
		right.setVisibility(View.INVISIBLE);

		// A null tag makes startDayLoader put a null "day" into the loader bundle.
		dayView.setTag(null);

		return dayView;
	}

	private ConferenceDao getConferenceDb() {
		// Lazy creation. onDestroy closes and clears the DAO, so any later call would open a new
		// one.
		if (conferenceDb == null) {
			conferenceDb = new ConferenceDao(this);
		}
		return conferenceDb;
	}

	/**
	 * The position is also the loader id. This needs the pager adapter to be installed, which
	 * setupPager does on the first onResume.
	 */
	private ListView getDayListView(int position) {
		SessionPagerAdapter pagerAdapter = (SessionPagerAdapter) pager.getAdapter();
		View singleDayView = pagerAdapter.getPage(position);
		return (ListView) singleDayView.findViewById(R.id.scheduleList);
	}

	private List<KeyValue> getTracksForSelectedConference() {
		AppPreferences prefs = new AppPreferences(this);
		String conferenceFilter = prefs.getConferenceFilter();
		// The track list follows the stored conference filter: all tracks for
		// "conference_filter_all", otherwise only that conference's tracks.
		if (conferenceFilter.equals("conference_filter_all"))
			return getConferenceDb().getAllTracks();
		else
			return getConferenceDb().getTracksByConference(conferenceFilter);
	}

	/**
	 * Appends an "all" row plus one row per conference, sorted with the app's own conference id
	 * passed to the comparator, and returns the list position to check. The stored choice wins,
	 * then an explicit "all", then the plist default index if it is not -1. Failing those, the
	 * result is conferences.size(), or 0 when there is only one conference. For example, with
	 * three conferences, no stored match and a default index of -1, the result is 3.
	 */
	public static int buildConferenceFilters(Context context,
			List<Conference> conferences, List<DrawerItem> items) {

		String selectedConferenceId = new AppPreferences(context).getConferenceFilter();
		List<DrawerItem> conferenceFilters = new ArrayList<DrawerItem>();
		int selectedPosition = 0;
		DrawerItem selectedItem = null;

		// add item to select "all" entries
		DrawerItem allFilter = new DrawerItem(
				R.string.conference_list_title,
				"conference_filter_all",
				context.getString(R.string.conference_list_all),
				false, false);
		conferenceFilters.add(allFilter);

		for (Conference conference : conferences) {
			DrawerItem filter = new DrawerItem(
					R.string.conference_list_title,
					conference.getUniqueId(),
					conference.getShortName(), false, false);
			conferenceFilters.add(filter);
			if (selectedConferenceId.equals(conference.getUniqueId())) {
				selectedItem = filter;
			}
		}

		Collections.sort(conferenceFilters,
				DrawerListAdapter.conferenceFilterComparator(ConfAppPlistParser
						.getConferenceUniqueId(context.getResources())));

		// setupDrawer calls this first on an empty list, so the indexOf results below are also
		// absolute drawer positions.
		items.addAll(conferenceFilters);
		if (conferences.size() == 1) {
			selectedPosition = 0;
		} else {
			selectedPosition = conferences.size();
		}

		// remember the selected item, to reselect after the adapter refreshes
		if (selectedItem != null) {
			selectedPosition = items.indexOf(selectedItem);
		}
		// if the user hand-picked the 'all' filter, groovy. force the
		// position.
		else if (selectedConferenceId.equals(allFilter.filterValue)) {
			selectedPosition = items.indexOf(allFilter);
		}
		// no preference has been picked, so take the default
		else {
			int defaultIndex = ConfAppPlistParser
					.getDefaultSelectedIndex(context.getResources());
			if (defaultIndex != -1) {
				selectedPosition = defaultIndex;
			}
		}
		return selectedPosition;
	}

	/**
	 * Rebuilds the whole drawer. The conference section appears only with more than one
	 * conference, the language section only with more than one language, and the track section
	 * always. Each build method returns the absolute position of its section's chosen row, and
	 * those positions are checked after the adapter is set.
	 */
	private void setupDrawer(boolean isInitialSetup) {
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (StickyListHeadersListView) findViewById(R.id.left_drawer);

		List<Conference> conferences = getConferenceDb().getConferences();
		int conferenceSectionPos = -1;
		int languageSectionPos = -1;
		int tracksSectionPos = -1;
		int selectedPosition = 0;
		filterItems = new ArrayList<DrawerItem>();

		if (conferences.size() > 1) {
			// conference filters
			selectedPosition = buildConferenceFilters(this, conferences, filterItems);
			conferenceSectionPos = selectedPosition;
			leftDrawer.setItemChecked(selectedPosition, true);
		}

		// language filters
		String[] languages = TextUtils.split(new AppPreferences(this).getLanguages(), ",");
		if (languages.length > 1) {
			selectedPosition = buildLanguageFilters(this, languages, filterItems);
			languageSectionPos = selectedPosition;
			leftDrawer.setItemChecked(selectedPosition, true);
		}

		// track filters
		List<KeyValue> tracks = getTracksForSelectedConference();
		selectedPosition = buildTrackFilters(this, tracks, filterItems);
		tracksSectionPos = selectedPosition;
		leftDrawer.setAdapter(new DrawerListAdapter(this, filterItems));

		// all set up - tell view to show user's choice
		if (conferenceSectionPos >= 0) {
			leftDrawer.setItemChecked(conferenceSectionPos, true);
		}
		if (languageSectionPos >= 0) {
			leftDrawer.setItemChecked(languageSectionPos, true);
		}
		leftDrawer.setItemChecked(tracksSectionPos, true);

		leftDrawer.setOnItemClickListener(new DrawerItemClickListener());

		// On first setup with several conferences, re-applying the checked conference stores it,
		// resets the track filter and rebuilds the drawer. reloadAllDays does nothing here because
		// the pager is created later, in onResume. Passing false on the rebuild stops this from
		// repeating.
		if (isInitialSetup && conferences.size() > 1) {
			applyFilter(conferenceSectionPos);
		}
	}

	/**
	 * The caller only invokes this with more than one language, so the list has at least one entry
	 * and get(0) below is valid. The "all" key gets the localised "all" label, and every other key
	 * gets the name looked up by ConfAppPlistParser.
	 */
	private static int buildLanguageFilters(Context context, String[] languages,
			List<DrawerItem> items) {

		String selectedLanguage = new AppPreferences(context).getLanguageFilter();
		List<DrawerItem> languageFilters = new ArrayList<DrawerItem>();

		DrawerItem selectedItem = null;
		// Arrays.asList is backed by the array, so this sort also reorders the caller's array.
		List<String> sorted = Arrays.asList(languages);
		Collections.sort(sorted);
		for (String language : sorted) {
			String languageTitle = context.getString(R.string.language_list_all);
			if (!language.equals("all")) {
				languageTitle =
						ConfAppPlistParser.getLanguageName(context.getResources(), language);
			}
			DrawerItem filter = new DrawerItem(
					R.string.language_list_title, language, languageTitle, true,
					false);
			languageFilters.add(filter);

			if (selectedLanguage.equals(language)) {
				selectedItem = filter;
			}
		}

		Collections.sort(languageFilters, DrawerListAdapter.languageFilterComparator());
		items.addAll(languageFilters);

		// Returns the absolute position of the stored language, or of the first row after sorting
		// when nothing matches.
		if (selectedItem != null) {
			return items.indexOf(selectedItem);
		} else {
			return items.indexOf(languageFilters.get(0));
		}
	}

	private static int buildTrackFilters(Context context,
			List<KeyValue> tracks, List<DrawerItem> items) {

		String selectedTrackId = new AppPreferences(context).getTrackFilter();
		// A null or empty stored track counts as "all tracks", so a fresh install checks the
		// all-tracks row.
		if (selectedTrackId == null || selectedTrackId.isEmpty()) {
			selectedTrackId = "track_filter_all";
		}

		List<DrawerItem> trackFilters = new ArrayList<DrawerItem>();
		int selectedPosition;
		DrawerItem selectedItem = null;
		DrawerItem allFilter = new DrawerItem(
				R.string.trackList_title, "track_filter_all",
				context.getString(R.string.trackList_allTracks), false,
				true);
		trackFilters.add(allFilter);
		for (KeyValue track : tracks) {
			DrawerItem filter = new DrawerItem(
					R.string.trackList_title, track.getKey(), track.getValue(),
					false, true);
			trackFilters.add(filter);

			if (selectedTrackId.equals(track.getKey())) {
				selectedItem = filter;
			}
		}
		Collections.sort(trackFilters, DrawerListAdapter.trackFilterComparator());
		items.addAll(trackFilters);
		// Stays 0 when the stored track is not in this conference's list.
		selectedPosition = 0;
		if (selectedItem != null) {
			selectedPosition = items.indexOf(selectedItem);
		} else if (selectedTrackId
				.equals(allFilter.filterValue)) {
			selectedPosition = items.indexOf(allFilter);
		}
		return selectedPosition;
	}

	/**
	 * Restart all the loaders to redraw the day pages.
	 * 
	 * @param dayViews
	 *            the newly created day views
	 */
	private void refreshDayLoaders(List<View> dayViews) {
		// restart them all to refresh the existing views. new day views are
		// created by the adapter.
		for (View v : dayViews) {
			// Views do not override equals, so indexOf finds each view's own position, and that
			// position becomes the loader id.
			int index = dayViews.indexOf(v);
			String scheduleStartDay = (String) v.getTag();
			startDayLoader(scheduleStartDay, index);
		}
	}

	/**
	 * Steps forward one day at a time from the first day and counts the steps, so the counter is
	 * the index of the page for the date just reached. Dates are compared by year, month and day
	 * in the default time zone. For example, with a first day of the 10th, a last day of the 12th
	 * and today the 11th, the first step reaches the 11th with counter 1, so currentItem becomes
	 * 1.
	 */
	private void selectCurrentDay(String firstDay, String lastDay) {
		Calendar now = Calendar.getInstance();
		Date firstDate = TimeUtil.parseDate(firstDay);
		Date lastDate = TimeUtil.parseDate(lastDay);
		int counter = 0;
		while (firstDate.getTime() + DateUtils.DAY_IN_MILLIS <= lastDate.getTime()) {
			counter++;
			firstDate.setTime(firstDate.getTime() + DateUtils.DAY_IN_MILLIS);
			Calendar day = Calendar.getInstance();
			day.setTime(firstDate);
			boolean isToday = now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
					&& now.get(Calendar.MONTH) == day.get(Calendar.MONTH)
					&& now.get(Calendar.DAY_OF_MONTH) == day
							.get(Calendar.DAY_OF_MONTH);
			if (isToday) {
				currentItem = counter;
				break;
			}
		}
	}

	/**
	 * The guard matters during onCreate, before setupPager has built the pager. Each page's loader
	 * is restarted so it picks up new preferences, and its list is scrolled back to the top.
	 */
	private void reloadAllDays() {
		if (pager != null && pager.getAdapter() != null) {
			SessionPagerAdapter pagerAdapter = (SessionPagerAdapter) pager.getAdapter();
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				View singleDayView = pagerAdapter.getPage(i);
				String scheduleStartDay = (String) singleDayView.getTag();
				startDayLoader(scheduleStartDay, i);
				getDayListView(i).setSelectionAfterHeaderView();
			}
		}
	}

	/**
	 * The row's flags decide which preference it sets. A conference pick also resets the track
	 * filter to "all", because the track list is about to change. The drawer is left open in that
	 * case, and setupDrawer below rebuilds the track section for the new conference.
	 */
	private void applyFilter(int position) {
		// apply selected filter
		DrawerItem item = filterItems.get(position);
		AppLogger.logDebug(TAG, "filter: " + item);
		String filterValue = item.filterValue;
		AppPreferences prefs = new AppPreferences(this);
		// The two flags mark the section: isLanguageFilter is set only on language items,
		// isTrackFilter only on track items, and neither on conference items.
		if (item.isLanguageFilter) {
			prefs.setLanguageFilter(filterValue);
			drawer.closeDrawer(leftDrawer);
		} else if (item.isTrackFilter) {
			prefs.setTrackFilter(filterValue);
			drawer.closeDrawer(leftDrawer);
		}
		// show only supported tracks for selected conference
		else {
			prefs.setConferenceFilter(filterValue);
			prefs.setTrackFilter("track_filter_all");
		}
		// update the UI
		reloadAllDays();
		// False stops setupDrawer from calling applyFilter again.
		setupDrawer(false);
		Analytics.trackFilterChoice(item.isTrackFilter, item.label);
	}

	/**
	 * Returns true for an empty conference list. This value decides both the page layout and
	 * whether day headers are kept.
	 */
	private boolean allSessionDatesFinalised() {
		List<Conference> conferences = getConferenceDb().getConferences();
		boolean allSessionDatesFinalised = true;
		for (Conference conference : conferences) {
			if (!conference.isSessionDatesFinalised()) {
				allSessionDatesFinalised = false;
			}
		}
		return allSessionDatesFinalised;
	}

	/**
	 * Flips the stored favorites flag instead of reading the radio state, so each checked-change
	 * event toggles it once. All pages are then reloaded so their new loaders read the flag.
	 */
	protected void onFilterChanged() {
		// toggle favorites-only
		new AppPreferences(this).toggleShowingOnlyFavorites();
		reloadAllDays();
		if (drawer.isDrawerOpen(leftDrawer)) {
			drawer.closeDrawer(leftDrawer);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int position, Bundle bundle) {
		// startDayLoader always supplies this bundle, and the loader id it uses is the page
		// position.
		String scheduleStartDay = bundle.getString("day");
		return new FilteredSessionsLoader(this, getConferenceDb(), scheduleStartDay);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor from the list of the page whose position equals the loader id.
		ListView dayListView = getDayListView(loader.getId());
		ScheduleCursorAdapter adapter = (ScheduleCursorAdapter) dayListView.getAdapter();
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(leftDrawer))
			drawer.closeDrawer(leftDrawer);
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		if (savedInstanceState != null) {
			// The key matches the one written in onSaveInstanceState. -1 means no saved page.
			currentItem = savedInstanceState.getInt("mCurrentItem", -1);
		}
		// Only the drawer is built here. The pager and its loaders are built in onResume.
		setupDrawer(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// show the custom action bar layout
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_schedule);

			//Home Button
			OnClickListener onHomeClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					SessionPagerAdapter adapter = (SessionPagerAdapter) pager.getAdapter();
					adapter.cancelToast();
					Intent intent = new Intent(ScheduleActivity.this, DashboardActivity.class);
					// Returns to an existing dashboard instance and clears the activities above
					// it, instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ScheduleActivity.this.startActivity(intent);
					Analytics.trackHomeButton(TAG);
				}
			};
			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), onHomeClick);

			// Button to toggle drawer
			OnClickListener openFilters = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (drawer.isDrawerOpen(leftDrawer)) {
						drawer.closeDrawer(leftDrawer);
					} else {
						drawer.openDrawer(leftDrawer);
					}
					Analytics.trackFilterClicked(TAG);
				}
			};
			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_filter_button), openFilters);

			//Select Favorite vs. All Button
			SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.titleSegmented);
			// The radio button is set from the stored flag before the listener is attached, so
			// this initial check does not toggle the preference.
			if (new AppPreferences(this).isShowingOnlyFavorites()) {
				((RadioButton) segmented.findViewById(R.id.favoriteBtn)).setChecked(true);
			}
			segmented
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup btnSegmentGroup, int checkedId) {
							onFilterChanged();
						}
					});
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field lets getConferenceDb open a fresh DAO if it is called again.
		if (conferenceDb != null) {
			conferenceDb.close();
			conferenceDb = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupPager();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page index for onCreate to restore.
		outState.putInt("mCurrentItem", currentItem);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackActivityEntered(TAG, getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.trackActivityStopped(TAG, getIntent());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader id is the page position, which links this result to its day list.
		final int position = loader.getId();
		final ListView scheduleListView = getDayListView(position);
		View parentView = (View) scheduleListView.getParent();
		final TextView noFavorites = (TextView) parentView.findViewById(R.id.no_favorites_textview);

		if (cursor != null) {
			ScheduleCursorAdapter adapter = (ScheduleCursorAdapter) scheduleListView.getAdapter();
			// The adapter is created on the first load for a list. Later loads only swap in the
			// new cursor below.
			if (adapter == null) {
				adapter = new ScheduleCursorAdapter(getConferenceDb(), this, cursor);
				scheduleListView.setAdapter(adapter);
			}
			Log.d(TAG, "Cursor Results: " + DatabaseUtils.dumpCursorToString(cursor));
			final SessionPagerAdapter pagerAdapter = (SessionPagerAdapter) pager.getAdapter();
			scheduleListView.setItemsCanFocus(true);
			scheduleListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							pagerAdapter.cancelToast();
							// Records the visible page before leaving for the details screen.
							currentItem = pager.getCurrentItem();
							Intent sessionDetails = new Intent(ScheduleActivity.this, SessionDetailsActivity.class);
							// Each row carries its session id as a tag under R.id.TAG_SESSIONID,
							// and that id is passed to the details screen as "sessionid".
							String sessionId = (String) view.getTag(R.id.TAG_SESSIONID);
							sessionDetails.putExtra("sessionid", sessionId);
							startActivity(sessionDetails);
							//Analytics
							Cursor selectedCursor = getConferenceDb().getSessionById(sessionId);
							try {
								// If no session cursor comes back, the NullPointerException is
								// caught and only the analytics call is skipped; the details
								// screen is already started.
								Analytics.trackSessionDetail(TAG, selectedCursor.getString(selectedCursor.getColumnIndex("name")));
								selectedCursor.close();
							} catch (NullPointerException e) {
								// no session found
							}
						}
					});

			adapter.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Acts only on a pressed button, so check states set while rows are bound
					// never write favorites.
					if (buttonView.isPressed()) {
						String sessionId = (String) buttonView.getTag();
						getConferenceDb().setFavorite(TAG, sessionId, isChecked);
						View singleDayView = pagerAdapter.getPage(position);
						String scheduleStartDay = (String) singleDayView.getTag();
						// Reloads only this page, so a favorites-only list updates after a star is
						// toggled.
						startDayLoader(scheduleStartDay, position);
					}
				}
			});

			adapter.changeCursor(cursor);
			// Headers are rebuilt for the new cursor before visibility is switched back to the
			// list.
			adapter.rebuildHeaders();
			noFavorites.setVisibility(View.GONE);
			scheduleListView.setVisibility(View.VISIBLE);

			// Runs after rebuildHeaders, so headers are kept only while every conference has
			// finalised session dates.
			if (!allSessionDatesFinalised()) adapter.clearHeaders();

		} else {
			// show "No entries for {track} in {language}."
			AppPreferences prefs = new AppPreferences(this);
			if (!prefs.isShowingOnlyFavorites()) {
				// Uses the label of the drawer row whose value matches the stored track filter,
				// falling back to the "all tracks" text. For example, a stored "t1" whose row
				// label is "Mobile" puts "Mobile" into the message.
				String trackName = getString(R.string.trackList_allTracks);
				for (DrawerItem item : filterItems) {
					if (item.filterValue.equals(prefs.getTrackFilter())) {
						trackName = item.label;
						break;
					}
				}

				// The language name is added only when a specific language, not "all", is stored.
				if (!prefs.getLanguageFilter().isEmpty() && !prefs.getLanguageFilter().equals("all")) {
					noFavorites.setText(String.format(getString(R.string.schedule_no_entries_with_language), trackName, ConfAppPlistParser.getLanguageName(getResources(), prefs.getLanguageFilter())));
				} else {
					noFavorites.setText(String.format(getString(R.string.schedule_no_entries), trackName));
				}

				noFavorites.setVisibility(View.VISIBLE);
				scheduleListView.setVisibility(View.GONE);
			} else {
				// In favorites-only mode, the empty state uses the favorites message instead of
				// naming the track.
				noFavorites.setText(R.string.favorites_no_entries);
				noFavorites.setVisibility(View.VISIBLE);
				scheduleListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the loader for the page at the given position.
	 * 
	 * @param day
	 *            the day id stored as the page's tag
	 * @param position
	 */
	protected void startDayLoader(String day, int position) {
		// restartLoader with the page position as id replaces any loader already running for that
		// page, so a new FilteredSessionsLoader takes a fresh snapshot of the preferences.
		Bundle bundle = new Bundle();
		bundle.putString("day", day);
		getSupportLoaderManager().restartLoader(position, bundle, this);
	}

}

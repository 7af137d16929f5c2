/*
 * Lists speakers, optionally narrowed to one conference through a side drawer. The list is filled
 * by a loader: onCreateLoader reads the stored conference filter from AppPreferences and builds a
 * SpeakerCursorLoader, whose cursor onLoadFinished hands to a SpeakersAdapter. Choosing a drawer
 * entry stores a new filter and restarts the loader, so the stored preference is the only link
 * between the drawer and the query. The drawer and the action bar filter button are active only
 * when more than one conference exists. Tapping a speaker opens SpeakerDetailsActivity with that
 * speaker's id.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.db.cursor.CursorLoader;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.ui.adapter.DrawerListAdapter;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleActivity;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.AdScrollHelper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists speakers filtered by the conference chosen in the drawer. onCreateLoader creates the loader,
 * onLoadFinished receives its cursor, and onLoaderReset makes the adapter drop it.
 */
public class SpeakersActivity extends androidx.fragment.app.FragmentActivity implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Runs the speaker query for one filter value on the loader's background thread;
	 * "conference_filter_all" selects every speaker, and any other value is passed on as a
	 * conference filter.
	 */
	private static final class SpeakerCursorLoader extends CursorLoader {

		private ConferenceDao database;
		private final String filter;

		public SpeakerCursorLoader(Context context, ConferenceDao database,
				String filter) {
			super(context);
			this.database = database;
			this.filter = filter;
		}

		@Override
		public Cursor loadInBackground() {
			if (filter.equals("conference_filter_all")) {
				return database.getAllSpeakers();
			} else {
				return database.getSpeakersByConference(filter);
			}
		}
	}

	/**
	 * Lazily opened by getDatabase, shared with each SpeakerCursorLoader, and closed in onDestroy.
	 */
	private ConferenceDao database;
	private DrawerLayout drawerLayout;
	private StickyListHeadersListView drawerList;
	/**
	 * Built only when there are several conferences; selectDrawerSection indexes into it by the
	 * clicked position.
	 */
	private List<DrawerListAdapter.DrawerItem> drawerSections;
	/**
	 * True until onResume has wired the list and started loading, and set to true again in
	 * onDestroy.
	 */
	private boolean needsSetup = true;

	private ConferenceDao getDatabase() {
		if (database == null) {
			database = new ConferenceDao(this);
		}
		return database;
	}

	private void setupDrawer() {
		// set up index/filter panel
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (StickyListHeadersListView) findViewById(R.id.left_drawer);

		List<Conference> conferences = getDatabase().getConferences();

		// With one conference or none, the drawer is locked closed and no drawer click listener is
		// set up here.
		if (conferences.size() > 1) {
			drawerSections = new ArrayList<DrawerListAdapter.DrawerItem>();
			// buildConferenceFilters fills drawerSections and returns the position to check.
			int selectedPosition = ScheduleActivity.buildConferenceFilters(this,
					conferences, drawerSections);

			// set up the drawer's list view with items and click listener
			DrawerListAdapter adapter = new DrawerListAdapter(
					this, drawerSections);
			drawerList.setAdapter(adapter);
			// select default index
			drawerList.setItemChecked(selectedPosition, true);
			drawerList.setOnItemClickListener(new DrawerItemClickListener());
		} else {
			// hide the drawer
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	private void setupSpeakerList() {
		StickyListHeadersListView speakerList = (StickyListHeadersListView) findViewById(R.id.speakerlist);

		speakerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The id comes from the tag that SpeakersAdapter.bindView puts on each row, and it
				// is sent under the "speakerID" extra that SpeakerDetailsActivity reads.
				String speakerID = (String) view.getTag(R.id.TAG_SPEAKERID);
				Intent details = new Intent(SpeakersActivity.this,
					SpeakerDetailsActivity.class);
				details.putExtra("speakerID", speakerID);
				startActivity(details);
				// This lookup only feeds analytics; an unknown id still opens the details screen.
				Speaker speaker = getDatabase().getSpeakerById(speakerID);
				if (speaker != null) {
					Analytics.trackSpeakerDetail("SpeakersActivity",
							speaker.getFullName());
				}
			}
		});

		// Scroll events on the list go to the helper together with the top and bottom ad views.
		speakerList
				.setOnScrollListener(AdScrollHelper.createScrollListener(
						(AdImageView) findViewById(R.id.speakers_top_adimageview),
						(AdImageView) findViewById(R.id.speakers_bottom_adimageview),
						this, getPackageName()));
	}

	/**
	 * Stores the conference filter chosen in the drawer and reloads the list.
	 */
	private void selectDrawerSection(final int position) {
		DrawerListAdapter.DrawerItem selectedSection = drawerSections.get(position);

		AppPreferences appPrefs = new AppPreferences(this);
		// The filter must be stored before the loader is created, because onCreateLoader reads it
		// from preferences rather than taking an argument.
		appPrefs.setConferenceFilter(selectedSection.filterValue);

		// Restarting rather than initialising builds a new loader with the filter just stored;
		// setupDrawer then rebuilds the drawer list before the drawer closes.
		getSupportLoaderManager().restartLoader(0, null, this);
		setupDrawer();
		drawerLayout.closeDrawer(drawerList);
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// id and args are unused, so every loader here runs the same speaker query and differs
		// only by the stored filter.
		String conferenceFilter = new AppPreferences(this).getConferenceFilter();
		return new SpeakerCursorLoader(this, getDatabase(), conferenceFilter);
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// If we don't have an adapter, we don't have a problem!
		StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.speakerlist);
		// The cast relies on the list only ever holding the SpeakersAdapter that onLoadFinished
		// sets.
		SpeakersAdapter adapter = (SpeakersAdapter) list.getAdapter();

		if (adapter != null) {
			// Stop using the old cursor.
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor result) {
		// A null cursor is ignored, and the list keeps whatever it already shows.
		if (result != null) {
			StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.speakerlist);
			SpeakersAdapter adapter = (SpeakersAdapter) list.getAdapter();

			// The first result creates the adapter, whose alphabet indexer is built on this
			// cursor; later results only swap the cursor.
			if (adapter == null) {
				adapter = new SpeakersAdapter(this, result);
				list.setAdapter(adapter);
			}
			adapter.changeCursor(result);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speakers);
		// The drawer is built once at creation; the speaker list and the loader wait for onResume.
		setupDrawer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = getActionBar();

		if (bar != null) {
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setCustomView(R.layout.actionbar_title_centered_with_filter);
			TextView title = (TextView) findViewById(R.id.actionbar_title);
			title.setText(R.string.speakerList_title);

			View home = findViewById(R.id.actionbar_home_button);
			ViewHelper.setClickListenerWithFeedback(home,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent home = new Intent(SpeakersActivity.this,
									DashboardActivity.class);
							home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(home);
							Analytics.trackHomeButton("SpeakersActivity");
						}
					});

			View filter = findViewById(R.id.actionbar_filter_button);
			// Uses the same conference-count test as setupDrawer, so the button toggles the drawer
			// only when the drawer is usable.
			if (getDatabase().getConferences().size() > 1) {
				ViewHelper.setClickListenerWithFeedback(filter,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (drawerLayout.isDrawerOpen(drawerList)) {
									drawerLayout.closeDrawer(drawerList);
								} else {
									drawerLayout.openDrawer(drawerList);
								}
								Analytics.trackFilterClicked("SpeakersActivity");
							}
						});
			} else {
				// hide the "show conference index panel" button if only one
				// conference
				filter.setVisibility(View.INVISIBLE);
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
			database = null;
		}
		needsSetup = true; // need to rebuild the list, cursor is closed and
							// replaced the next onResume()
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes after the first one return early, so coming back from a details screen keeps the
		// loaded list as it is.
		if (!needsSetup) {
			return;
		}
		needsSetup = false;

		setupSpeakerList();
		getSupportLoaderManager().restartLoader(0, null, this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackActivityEntered("SpeakersActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.trackActivityStopped("SpeakersActivity", getIntent());
	}

	private class DrawerItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			selectDrawerSection(position);
		}
	}
}

/*
 * Shows one speaker's profile and the sessions they give, chosen by the "speakerID" extra of the
 * current intent. Each onResume reads that extra and, when it has a value, fills in the name,
 * company, HTML biography and photo straight away. At the same time a LoadSessionsTask fetches the
 * speaker's sessions in the background and then lays out one tappable row per session. Both paths
 * share one lazily created ConferenceDao, which onDestroy closes after cancelling any task.
 * onNewIntent swaps in the new intent so that the following onResume shows the new speaker.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivity;
import com.velrovia.apps.android.conference.lib.util.DeviceUtil;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;

import java.util.ArrayList;

public class SpeakerDetailsActivity extends Activity {

	/**
	 * Latest sessions query; replaced on each loadSessions call and cancelled in onDestroy.
	 */
	private LoadSessionsTask loadTask;

	/**
	 * Returns null when the intent carries no "speakerID" extra; onResume treats that, like any
	 * value UrlUtil.hasValue rejects, as nothing to show.
	 */
	private static String speakerIdFrom(Intent intent) {
		String id = null;
		if (intent.hasExtra("speakerID")) {
			id = intent.getStringExtra("speakerID");
		}
		return id;
	}

	private void bindSpeaker(String speakerId) {
		// An id with no matching speaker leaves the header views as they were, with no error
		// shown.
		Speaker speaker = getDatabase().getSpeakerById(speakerId);
		if (speaker != null) {
			TextView name = (TextView) findViewById(R.id.speakerDetailName);
			TextView company = (TextView) findViewById(R.id.speakerDetailCompany);
			WebView details = (WebView) findViewById(R.id.speakerDetailDesc);
			ImageView image = (ImageView) findViewById(R.id.speakerDetailImg);

			name.setText(speaker.getFullName());
			company.setText(speaker.getCompany());
			// The biography is rendered as HTML in a WebView rather than set as plain text.
			DeviceUtil.loadHtmlIntoView(details, speaker.getDetails());
			DrawableManager.getInstance().displaySpeakerImage(speaker.getImageUrl(), image);

		}

	}

	private void loadSessions(String speakerId) {
		// First check any old running loadTasks.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(false);
		}
		// A new task is created each time because an AsyncTask instance can be executed only once.
		loadTask = new LoadSessionsTask();
		loadTask.execute(speakerId);
	}

	/**
	 * Return a database interface, created on first use.
	 */
	protected ConferenceDao getDatabase() {
		// Also reached from LoadSessionsTask.doInBackground, so the first call may come from the
		// background thread.
		if (database == null) {
			database = new ConferenceDao(this);
		}
		return database;
	}

	/**
	 * Null until getDatabase first runs, and null again after onDestroy closes it.
	 */
	private ConferenceDao database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are bound later in onResume, not here, so the same path serves the first launch
		// and each new intent.
		setContentView(R.layout.activity_speakerdetails);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false when there is no action bar keeps the options menu from being shown.
		ActionBar bar = getActionBar();

		if (bar != null) {
			// Only the custom view is shown, so the centred title layout whose home and back
			// buttons are wired below replaces the standard title and icon.
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setCustomView(R.layout.actionbar_title_centered);
			TextView title = (TextView) findViewById(R.id.actionbar_title);
			title.setText(R.string.sessionDetail_title);

			View homeButton = findViewById(R.id.actionbar_home_button);
			ViewHelper.setClickListenerWithFeedback(homeButton,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent home = new Intent(SpeakerDetailsActivity.this,
									DashboardActivity.class);
							// CLEAR_TOP with SINGLE_TOP returns to an existing dashboard,
							// finishing the activities above it, instead of stacking a new one.
							home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(home);
							Analytics.trackHomeButton("SpeakerDetailsActivity");
						}
					});
			ViewHelper.setClickListenerWithFeedback(
					findViewById(R.id.actionbar_back_button),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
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

		// cancel(false) lets a running query finish; onCancelled then closes its cursor.
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;
		}

		// Closed after the task is cancelled; nulling it lets getDatabase open a fresh instance if
		// it is called again.
		if (database != null) {
			database.close();
			database = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Have to scroll the page to the top!
		setIntent(intent);
		// setIntent comes first so that the onResume that follows onNewIntent reads the new
		// speaker id; the scroll resets the position left over from the previous speaker.
		ScrollView detailsScroll = (ScrollView) findViewById(R.id.speakerdetails_scrollview);
		detailsScroll.scrollTo(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String speakerId = speakerIdFrom(getIntent());
		// An id that UrlUtil.hasValue rejects leaves the screen unbound; otherwise both the
		// sessions and the header reload on every resume, including a return from session details.
		if (UrlUtil.hasValue(speakerId)) {
			loadSessions(speakerId);
			bindSpeaker(speakerId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackActivityEntered("SpeakerDetailsActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.trackActivityStopped("SpeakerDetailsActivity", getIntent());
	}

	/**
	 * Queries the speaker's sessions off the UI thread, then builds one row per session on the UI
	 * thread. onPostExecute owns the returned cursor and closes it, or onCancelled does.
	 */
	private class LoadSessionsTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			// Runs off the UI thread; the cursor it returns goes to onPostExecute, or to
			// onCancelled after cancellation.
			return getDatabase().getSessionsBySpeaker(params[0]);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			// onPostExecute is skipped for a cancelled task, so its cursor is closed here.
			if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * A one-pixel-high, full-width light grey line placed between session rows.
		 */
		private View createDivider(Context context) {
			View divider = new View(context);
			divider.setBackgroundColor(getResources().getColor(R.color.lightgray));
			divider.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			return divider;
		}

		/**
		 * Builds one schedule row from the cursor's current row; it reads columns only and never
		 * moves the cursor, so populateSessions controls the iteration.
		 */
		private View createRow(Cursor cursor, LayoutInflater inflater) {
			View row = inflater.inflate(R.layout.schedule_item, null);

			final String sessionId = cursor.getString(cursor
					.getColumnIndex("uniqueId"));

			TextView title = (TextView) row
					.findViewById(R.id.scheduleItemSessionTitle);
			ToggleButton fav = (ToggleButton) row.findViewById(R.id.scheduleItemFav);
			ImageView typeImg = (ImageView) row.findViewById(R.id.scheduleItemSessionImg);
			TextView speakerName = (TextView) row.findViewById(R.id.row1text);
			TextView sessionDate = (TextView) row.findViewById(R.id.row2text);
			ImageView languageImg = (ImageView) row.findViewById(R.id.scheduleItemLanguageImg);

			final String sessionName = cursor.getString(cursor
					.getColumnIndex("name"));
			title.setText(sessionName);

			fav.setChecked(ConferenceDao.isFavorite(cursor));
			// The session id is stored on the toggle's tag, so the listener reads it from the
			// button it receives.
			fav.setTag(sessionId);
			fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Only changes made while the user is pressing the button are written to the
					// database; checked changes made in code are ignored.
					if (buttonView.isPressed()) {
						String sessionID = (String) buttonView.getTag();
						getDatabase().setFavorite("SpeakerDetailsActivity",
								sessionID, isChecked);
					}
				}

			});
			String language = cursor.getString(cursor
					.getColumnIndex("language"));
			// Rows with no language keep the layout's default image; a language that
			// ConfAppPlistParser maps to an icon name is resolved to a drawable resource by that
			// name in this package.
			if (language != null) {
				// show language
				Context context = languageImg.getContext();
				String languageIcon = ConfAppPlistParser.getLanguageIcon(context
						.getResources(), language);
				if (languageIcon != null) {
					languageImg
							.setImageResource(context.getResources()
									.getIdentifier(languageIcon, "drawable",
											context.getPackageName()));
				}
			}

			ArrayList<String> speakers = new ArrayList<String>();

			// Queries the speakers of each row's session, so a session shared by two speakers
			// shows both names joined as "A, B".
			for (Speaker sp : getDatabase().getSpeakersBySession(sessionId)) {
				speakers.add(sp.getFullName());
			}
			speakerName.setText(TextUtils.join(", ", speakers));

			applyRowPadding(fav.getParent());

			final String type = cursor.getString(cursor
					.getColumnIndex("type"));
			// The icon is chosen from the session type looked up by the row's type id, with the
			// raw id also passed along.
			DrawableManager.getInstance().displaySessionIcon(typeImg, getDatabase()
					.getSessionTypeById(type), type);

			final String startDate = cursor.getString(cursor
					.getColumnIndex("startDate"));
			final String endDate = cursor.getString(cursor
					.getColumnIndex("endDate"));
			sessionDate.setText(TimeUtil.formatDateTime(SpeakerDetailsActivity.this,
					startDate, endDate));
			// Dates are shown only when every conference has finalised them; while any conference
			// has not, the formatted range is hidden.
			if (!allSessionDatesFinalised()) {
				sessionDate.setVisibility(View.GONE);
			} else {
				sessionDate.setVisibility(View.VISIBLE);
			}

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent details = new Intent(SpeakerDetailsActivity.this,
							SessionDetailsActivity.class);
					details.putExtra("sessionid",
							sessionId);
					// REORDER_TO_FRONT brings an existing session details activity forward instead
					// of stacking another one.
					details.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(details);
					Analytics.trackSessionDetail("SpeakerDetailsActivity",
							sessionName);
				}

			});

			return row;
		}

		/**
		 * Assumes the toggle's parent is a RelativeLayout; the right padding becomes 40 pixels
		 * while the left, top and bottom padding are kept.
		 */
		private void applyRowPadding(ViewParent parent) {
			RelativeLayout layout = (RelativeLayout) parent;
			// give an extra right padding for the favourites button
			layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), 40,
					layout.getPaddingBottom());
		}

		/**
		 * Reads rows from the cursor's current position to the end, so it depends on the cursor
		 * arriving on its first row; the count only selects the heading.
		 */
		private void populateSessions(Cursor cursor) {

			TextView title = (TextView) findViewById(R.id.speakerDetailSessionsTitle);
			LinearLayout container = (LinearLayout) findViewById(R.id.speakerDetailSessions);
			// Zero rows hide the heading and the list, one row uses the singular heading, and two
			// or more use the plural one.
			if (cursor.getCount() < 1) {
				title.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
			} else if (cursor.getCount() == 1) {
				title.setText(getString(R.string.speakerDetail_sectionTitle_session));
				title.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
			} else {
				title.setText(getString(R.string.speakerDetail_sectionTitle_sessions));
				title.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
			}
			// Old rows are removed so that a reload on resume replaces the list rather than
			// appending to it.
			container.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			while (!cursor.isAfterLast()) {
				container.addView(createRow(cursor, inflater));
				// For example, three sessions add row, divider, row, divider, row: five children.
				if (!cursor.isLast()) {
					// Add divider for all but last
					container.addView(createDivider(container.getContext()));
				}
				cursor.moveToNext();
			}
			container.invalidate();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// A null cursor hides the section in the same way an empty result does.
			if (result != null) {
				populateSessions(result);
				// close when finished with a cursor.
				result.close();
			} else {
				TextView title = (TextView) findViewById(R.id.speakerDetailSessionsTitle);
				LinearLayout container = (LinearLayout) findViewById(R.id.speakerDetailSessions);
				title.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
			}
		}
		
		/**
		 * True only if no conference reports unfinalised dates, which includes an empty conference
		 * list; one finalised and one unfinalised conference give false. It is queried again for
		 * each row.
		 */
		private boolean allSessionDatesFinalised() {
			boolean allFinalised = true;

			for (Conference c : getDatabase().getConferences()) {
				if (!c.isSessionDatesFinalised()) {
					allFinalised = false;
				}
			}
			return allFinalised;
		} 

	}
}

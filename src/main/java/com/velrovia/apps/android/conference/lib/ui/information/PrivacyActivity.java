/*
 * Shows the privacy screen with four checkboxes loaded from AppPreferences, a button that opens
 * the privacy link, and a centered custom action bar with home and back buttons. onCreate inflates
 * the layout, then setupViews sets each checkbox from its stored flag before attaching its
 * listener, so restoring the state does not count as a toggle. Each later tap inverts the matching
 * preference and shows an alert with the privacy message. onStart and onStop report entering and
 * leaving the screen to Analytics under the same screen name.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;

/**
 * Displays information about the current privacy settings and enables users to opt-in or opt-out
 * of data sharing.
 */
public class PrivacyActivity extends Activity {
	private CheckBox surveyCheckBox;
	private CheckBox analyticsCheckBox;
	private CheckBox notificationsCheckBox;
	private CheckBox issuesCheckBox;
	private Button urlButton;

	/**
	 * Must run after setContentView, because every findViewById here looks up a view of the
	 * privacy layout.
	 */
	private void setupViews() {
		AppPreferences prefs = new AppPreferences(this);

		urlButton = (Button) findViewById(R.id.privacy_url_button);
		urlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the URL from the privacy_link_url string resource in whichever app handles
				// ACTION_VIEW for it.
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_link_url)));
				startActivity(browser);
			}
		});

		surveyCheckBox = (CheckBox) findViewById(R.id.privacy_survey_checkbox);
		// Set before the listener is attached on the next line, so restoring the saved state does
		// not fire a toggle.
		surveyCheckBox.setChecked(prefs.isPrivacySurvey());
		surveyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences prefs = new AppPreferences(PrivacyActivity.this);
				// Inverts the stored flag rather than reading isChecked, so the flag matches the
				// box only while both started equal, which the setChecked call above arranges.
				prefs.setPrivacySurvey(!prefs.isPrivacySurvey());
				showPrivacyAlert();
			}
		});

		analyticsCheckBox = (CheckBox) findViewById(R.id.privacy_analytics_checkbox);
		analyticsCheckBox.setChecked(prefs.isPrivacyAnalytics());
		analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences prefs = new AppPreferences(PrivacyActivity.this);
				// Same toggle pattern as the survey box, applied to the analytics flag.
				prefs.setPrivacyAnalytics(!prefs.isPrivacyAnalytics());
				showPrivacyAlert();
			}
		});

		notificationsCheckBox = (CheckBox) findViewById(R.id.privacy_notifications_checkbox);
		notificationsCheckBox.setChecked(prefs.isPrivacyNotifications());
		notificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences prefs = new AppPreferences(PrivacyActivity.this);
				prefs.setPrivacyNotifications(!prefs.isPrivacyNotifications());
				showPrivacyAlert();
			}
		});

		issuesCheckBox = (CheckBox) findViewById(R.id.privacy_issues_checkbox);
		issuesCheckBox.setChecked(prefs.isPrivacyIssues());
		issuesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences prefs = new AppPreferences(PrivacyActivity.this);
				prefs.setPrivacyIssues(!prefs.isPrivacyIssues());
				showPrivacyAlert();
			}
		});
	}

	/**
	 * Shows an alert with the privacy message after any checkbox change; the OK button and
	 * cancelling both only dismiss it.
	 */
	private void showPrivacyAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.privacyAlert_message)).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Skips the dismiss once the activity is finishing.
				if (!isFinishing())
					dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!isFinishing())
					dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an action bar this returns false, so no options menu is shown and the custom
		// title is not installed.
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			// Showing only the custom view replaces the standard title and home affordance with
			// the centered layout set next.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_title_centered);

			// Looked up through the activity because the custom view has just been attached to the
			// action bar.
			TextView actionTitle = (TextView) findViewById(R.id.actionbar_title);
			actionTitle.setText(R.string.privacy_title);

			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), DashboardActivity.class);
					// CLEAR_TOP with SINGLE_TOP returns to an existing dashboard in the task,
					// removing the activities above it, instead of stacking a new dashboard.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);

					Analytics.trackHomeButton("PrivacyActivity");
				}
			});
			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with trackActivityStopped in onStop; both pass the same screen name and the
		// launching intent.
		Analytics.trackActivityEntered("PrivacyActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();

		Analytics.trackActivityStopped("PrivacyActivity", getIntent());
	}
}

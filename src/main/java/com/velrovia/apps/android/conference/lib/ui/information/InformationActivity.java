/*
 * Drives the conference information screen, which has buttons for privacy, floor plan and map, an
 * optional rotating banner, and a conference-evaluation block. The evaluation block's state comes
 * from the conference's start and end dates and from AppPreferences flags for local and server
 * submission, and applyFeedbackState renders it. When the Apptentive survey can be shown, the
 * button launches it. A completed survey leads to a QR code dialog of device info, which also
 * starts the server submission. Network-dependent steps go through ReachabilityChecker listeners
 * and Parse or Apptentive callbacks, several of which repost themselves after one second through a
 * Handler until they succeed or the activity is finishing.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.network.InternetHelper;
import com.velrovia.apps.android.conference.lib.network.ReachabilityChecker;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.DeviceInfo;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.qrcode.QrCodeEncoder;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerRotator;

import com.google.zxing.WriterException;

import java.util.List;

public class InformationActivity extends Activity {

	/**
	 * Used as the tag for logs and analytics, including from the static nested callback classes.
	 */
	private static final String TAG = "InformationActivity";
	/**
	 * Created lazily by getDatabase on the first map or feedback lookup, and closed and cleared in
	 * onDestroy.
	 */
	private ConferenceDao database;

	/**
	 * Stays null unless the banner list has more than one entry, which is why onPause and onResume
	 * check it.
	 */
	private BannerRotator adRotator;

	/**
	 * Shared by the survey callbacks, launchSurvey and surveyFinishedListener, all of which
	 * refresh or enable this same button.
	 */
	private Button feedbackButton;
	private LinearLayout feedbackLayout;
	private Button privacyButton;
	private Button roomPlanButton;
	private Button mapButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_information);

		// Must run after setContentView, because it looks up views from the inflated layout.
		setupButtons();
		loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the standard title with a centered custom view. Returning false when there is
		// no action bar means no options menu is shown.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_title_centered);
			// The title and the home and back buttons belong to the custom view set just above, so
			// they can only be found after setCustomView.
			TextView titleView = (TextView) findViewById(R.id.actionbar_title);
			titleView.setText(R.string.information_title);
			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), DashboardActivity.class);
					// CLEAR_TOP with SINGLE_TOP returns to a dashboard already in the back stack
					// and removes this screen, instead of stacking a new dashboard.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					Analytics.trackHomeButton(TAG);
				}
			});
			// INVISIBLE rather than GONE keeps the button's space, so the title stays centered.
			findViewById(R.id.actionbar_back_button).setVisibility(View.INVISIBLE);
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
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adRotator != null) {
			adRotator.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adRotator != null) {
			adRotator.resume();
		}
		// Checked on every resume so a change to the privacy-survey preference hides the block.
		// checkSurvey below still runs either way.
		if (new AppPreferences(this).isPrivacySurvey()) {
			feedbackLayout.setVisibility(View.GONE);
		}
		// On first start this runs in addition to the call made from setupButtons during onCreate.
		checkSurvey(this, feedbackButton);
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

	private ConferenceDao getDatabase() {
		if (database == null) {
			database = new ConferenceDao(this);
		}

		return database;
	}

	/**
	 * Does nothing when no conference can be loaded. It first offers a geo: URI to any map app.
	 */
	protected void openMap() {
		Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), getResources());
		if (conference != null) {
			String locationLatitude = conference.getLocationLat();
			String locationLongitude = conference.getLocationLong();
			String name = conference.getLocationName();
			String webMapsUrl = "https://www.google.com/maps/place/" + name;

			Uri uri = buildGeoUri(name, conference.getStreet(), conference.getZipCode(), conference.getCity(), locationLatitude, locationLongitude);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				webMapsUrl += ("/@" + locationLatitude + "," + locationLongitude);

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webMapsUrl));
				startActivity(intent);
			}

			Analytics.trackMenuItemValue("Location");
			Analytics.trackMapViewed();
		}
	}

	/**
	 * Build a geo lookup URI for an address with a lat/long for centering of
	 * map.
	 */
	private static Uri buildGeoUri(String name, String street, String zipCode, String city, String latitude, String longitude) {
		// The center coordinate comma is added before encoding and stays literal, because only
		// queryParam is encoded. For example, name "Hall A", street "Main St 1", zip "10115", city
		// "Berlin", lat "52.5" and long "13.4" give
		// geo:52.5,13.4?q=Hall%20A%2CMain%20St%201%2C10115%20Berlin.
		latitude += "," + longitude;
		String queryParam = "q=" + name + "," + street + "," + zipCode + " " + city;
		queryParam = queryParam.replace(",", "%2C");
		queryParam = queryParam.replace(" ", "%20");
		return Uri.parse("geo:" + latitude + "?" + (queryParam));
	}

	protected void openPrivacy(View view) {
		Intent intent = new Intent(view.getContext(), PrivacyActivity.class);
		startActivity(intent);
		Analytics.trackMenuItemValue("Privacy");
		Analytics.trackPrivacyViewed();
	}

	protected void openFloorPlan(View view) {
		Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
		startActivity(intent);
		Analytics.trackMenuItemValue("FloorPlan");
		Analytics.trackFloorplanViewed();
	}

	private void loadAds() {
		List<BannerRotator.BannerEntry> bannerList = ConfAppPlistParser.getBanners(getResources());
		// With zero or one banner no rotator is built, so the ad view keeps whatever the layout
		// gives it.
		if (bannerList.size() > 1) {
			AdImageView adContainer = (AdImageView) findViewById(R.id.location_ads);
			adRotator = new BannerRotator(adContainer, bannerList, this, getPackageName());
		}
	}

	private void setupButtons() {
		privacyButton = (Button) findViewById(R.id.locationPrivacy);
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPrivacy(view);
			}
		});

		roomPlanButton = (Button) findViewById(R.id.locationRoomPlan);
		roomPlanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openFloorPlan(view);
			}
		});

		mapButton = (Button) findViewById(R.id.location_map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMap();
			}
		});

		feedbackLayout = (LinearLayout) findViewById(R.id.information_feedback_layout);
		// Assigned either way, because onResume's status check refreshes it.
		feedbackButton = (Button) findViewById(R.id.information_feedback);
		// The block is shown only when the privacy-survey flag is off. Its state is computed
		// first, and then the server is asked whether the evaluation was already stored.
		if (!new AppPreferences(this).isPrivacySurvey()) {
			feedbackLayout.setVisibility(View.VISIBLE);
			updateFeedbackButton(feedbackButton);

			// On tablets the top block loses its layout margins.
			if (DeviceInfo.isTablet(this)) {
				LinearLayout informationTopBlock = (LinearLayout) findViewById(R.id.top_information_block);
				LinearLayout.LayoutParams informationTopParams = (LinearLayout.LayoutParams) informationTopBlock.getLayoutParams();
				informationTopParams.setMargins(0, 0, 0, 0);
				informationTopBlock.setLayoutParams(informationTopParams);
			}

			checkSurvey(this, feedbackButton);
		} else {
			feedbackLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the given button and the feedback header to match the survey
	 * state of the current conference.
	 */
	final void updateFeedbackButton(Button button) {
		TextView headerView = (TextView) findViewById(R.id.information_feedback_header);
		Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), getResources());

		// These defaults apply when no conference loads. They lead applyFeedbackState to the
		// before-active header.
		boolean beforeActive = true;
		boolean hideFeedback = false;

		if (conference != null) {
			// beforeActive holds while the start date is still ahead. hideFeedback holds once the
			// end date is more than one day past.
			beforeActive = TimeUtil.isInFuture(conference.getStartDate());
			hideFeedback = TimeUtil.isOlderThanOneDay(conference.getEndDate());
		}

		AppPreferences prefs = new AppPreferences(this);
		applyFeedbackState(button, headerView, beforeActive, hideFeedback, prefs);
	}

	/**
	 * Checks that the version URL is reachable before marking the conference evaluated. The
	 * listener retries while the device is offline.
	 */
	private static void submitEvaluation(final Context context, final AppPreferences prefs, final LinearLayout linearLayout) {
		new ReachabilityChecker(context, InternetHelper.getVersionUrl(), new NetworkSubmitListener(prefs, linearLayout, context)).execute();
	}

	/**
	 * Carries the preferences, the dialog layout to recolor and the context through the submission
	 * retries. onUnreachable casts the context to Activity, so the context must be one.
	 */
	static final class NetworkSubmitListener implements ReachabilityChecker.ReachabilityListener {
		final AppPreferences prefs;
		final LinearLayout layout;
		final Context context;

		NetworkSubmitListener(AppPreferences prefs, LinearLayout layout, Context context) {
			this.prefs = prefs;
			this.layout = layout;
			this.context = context;
		}

		@Override
		public void onReachable() {
			Analytics.markConferenceEvaluated(new ParseSaveCallback(this));
		}

		@Override
		public void onUnreachable() {
			// new Handler() binds to the calling thread's looper, so this callback has to arrive
			// on a looper thread such as the main thread.
			Handler handler = new Handler();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					if (!((Activity) context).isFinishing()) {
						submitEvaluation(context, prefs, layout);
					}
				}
			};
			handler.postDelayed(task, 1000);
		}
	}

	/**
	 * On success, the server flag is stored and the dialog background turns from red to black as
	 * visible confirmation. On failure, the save is reposted after one second for as long as it
	 * keeps failing.
	 */
	static class ParseSaveCallback implements SaveCallback {
		final NetworkSubmitListener listener;

		ParseSaveCallback(NetworkSubmitListener listener) {
			this.listener = listener;
		}

		@Override
		public void done(ParseException e) {
			if (e == null) {
				AppLogger.logDebug(TAG, "Successfully submitted to parse.");
				listener.prefs.setEvaluationSubmittedInServer();
				listener.layout.setBackgroundColor(listener.context.getResources().getColor(android.R.color.black));
			} else {
				AppLogger.logDebug(TAG, "Failed to submit to parse: " + e.getMessage());
				Handler handler = new Handler();
				Runnable task = new Runnable() {
					@Override
					public void run() {
						Analytics.markConferenceEvaluated(new ParseSaveCallback(listener));
					}
				};
				handler.postDelayed(task, 1000);
			}
		}
	}

	/**
	 * Builds a vertical layout with the QR image above a heading. The red background marks a
	 * server submission still pending, and ParseSaveCallback turns it black once the save
	 * succeeds. Memory and window-token errors propagate to showQrCode.
	 */
	private static void showQrDialog(final Context context, final Bitmap bitmap) throws OutOfMemoryError, WindowManager.BadTokenException {
		AppPreferences prefs = new AppPreferences(context);
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(bitmap);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(layoutParams);

		TextView textView = new TextView(context);
		textView.setText(R.string.conferenceEvaluation_QRText_heading);
		textView.setTextColor(context.getResources().getColor(android.R.color.white));
		// getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling it
		// twice.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_medium));
		textView.setLayoutParams(layoutParams);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// Once the server flag is set, reopening the dialog neither resubmits nor turns red.
		if (!prefs.isEvaluationSubmittedInServer()) {
			linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_dark));
			submitEvaluation(context, prefs, linearLayout);
		}
		linearLayout.addView(imageView);
		linearLayout.addView(textView);
		linearLayout.setPadding(10, 10, 10, 10);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(linearLayout);

		AlertDialog dialog = builder.create();
		// Tapping outside the dialog dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private static void showQrCode(Context context) {

		// The QR code is as wide as the screen minus 50 pixels, so a 1080-pixel-wide screen gives
		// 1030.
		int margin = 50;
		int width = DeviceInfo.getScreenWidth(context) - margin;

		try {
			String contents = MyApp.getInstance().getDeviceInfo();
			Bitmap bitmap = new QrCodeEncoder(width, contents).toBitmap();
			// A null bitmap means no dialog is shown.
			if (bitmap != null) {
				showQrDialog(context, bitmap);
			}
		} catch (WriterException e) {
			AppLogger.logCaughtException(TAG, e);
		} catch (OutOfMemoryError e) {
			AppLogger.logOutOfMemory(TAG, e, Thread.currentThread().getStackTrace()[2]);
		} catch (WindowManager.BadTokenException e) {
			AppLogger.logCaughtException(TAG, e);
		}

	}

	/**
	 * When reachable, asks the server for the evaluation status. When unreachable, checkSurvey
	 * runs again after one second unless the activity is finishing.
	 */
	static class SurveyNetworkListener implements ReachabilityChecker.ReachabilityListener {
		final InformationActivity activity;
		final Button button;

		SurveyNetworkListener(InformationActivity activity, Button button) {
			this.activity = activity;
			this.button = button;
		}

		@Override
		public void onReachable() {
			Analytics.fetchEvaluationStatus(new EvaluationStatusCallback(this));
		}

		@Override
		public void onUnreachable() {
			Handler handler = new Handler();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						checkSurvey(activity, button);
					}
				}
			};
			handler.postDelayed(task, 1000);
		}
	}

	static class EvaluationStatusCallback extends Analytics.EvaluationCallback {
		final SurveyNetworkListener listener;

		EvaluationStatusCallback(SurveyNetworkListener listener) {
			this.listener = listener;
		}

		@Override
		public void onUnavailable() {
			// A failed status query is repeated after one second, until the activity is finishing.
			Handler handler = new Handler();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					if (!listener.activity.isFinishing()) {
						checkSurvey(listener.activity, listener.button);
					}
				}
			};
			handler.postDelayed(task, 1000);
		}

		@Override
		public void onResult(boolean status) {
			// A false status changes nothing, so the block keeps its current state.
			if (status) {
				AppPreferences prefs = new AppPreferences(listener.activity);
				AppLogger.logDebug(TAG, "Conference Evaluation Is In Parse.");
				// With both flags set, later checkSurvey calls skip the network check and
				// showQrDialog skips resubmitting. The refresh moves the button to the sent state,
				// where it opens the QR code.
				prefs.setEvaluationSubmittedInServer();
				prefs.setEvaluationSubmittedLocally();
				if (!listener.activity.isFinishing()) {
					listener.activity.updateFeedbackButton(listener.button);
				}
			}
		}
	}

	/**
	 * Holds every input of applyFeedbackState so a later retry can re-run it. A false answer
	 * disables the header and button and asks Apptentive once more after one second through
	 * SurveyRetryCallback.
	 */
	static class SurveyAvailabilityCallback implements Apptentive.BooleanCallback {
		final InformationActivity activity;
		final String eventId;
		final TextView headerView;
		final Button button;
		final boolean beforeActive;
		final boolean hideFeedback;
		final AppPreferences prefs;

		SurveyAvailabilityCallback(InformationActivity activity, String eventId, TextView headerView, Button button, boolean beforeActive, boolean hideFeedback,
				AppPreferences prefs) {
			this.activity = activity;
			this.eventId = eventId;
			this.headerView = headerView;
			this.button = button;
			this.beforeActive = beforeActive;
			this.hideFeedback = hideFeedback;
			this.prefs = prefs;
		}

		@Override
		public void onFinish(boolean result) {
			AppLogger.logDebug(TAG, eventId + " survey will show: " + result);
			if (result) {
				headerView.setText(R.string.conferenceEvaluation_heading_active);
				((View) button.getParent()).setEnabled(true);
				button.setEnabled(true);
			} else {
				headerView.setText("");
				((View) button.getParent()).setEnabled(false);
				button.setEnabled(false);
				Handler handler = new Handler();
				Runnable task = new Runnable() {
					@Override
					public void run() {
						Apptentive.queryCanShowInteraction(eventId, new SurveyRetryCallback(SurveyAvailabilityCallback.this));
					}
				};
				handler.postDelayed(task, 1000);
			}
		}
	}

	/**
	 * Handles the second availability answer. On false, and while the activity is not finishing,
	 * applyFeedbackState runs again. Unless the evaluation has meanwhile been marked done locally,
	 * that issues a fresh query, so the one-second cycle repeats while the survey stays
	 * unavailable.
	 */
	static class SurveyRetryCallback implements Apptentive.BooleanCallback {
		final SurveyAvailabilityCallback availabilityCallback;

		SurveyRetryCallback(SurveyAvailabilityCallback availabilityCallback) {
			this.availabilityCallback = availabilityCallback;
		}

		@Override
		public void onFinish(boolean result) {
			if (result) {
				availabilityCallback.headerView.setText(R.string.conferenceEvaluation_heading_active);
				((View) availabilityCallback.button.getParent()).setEnabled(true);
				availabilityCallback.button.setEnabled(true);
			} else 
			if (!((Activity) availabilityCallback.button.getContext()).isFinishing()) 
			{
				availabilityCallback.activity.applyFeedbackState(availabilityCallback.button, availabilityCallback.headerView, availabilityCallback.beforeActive, availabilityCallback.hideFeedback, availabilityCallback.prefs);
				// Only logs whether the network was reachable, as a hint for why the survey did
				// not show.
				new ReachabilityChecker(availabilityCallback.button.getContext(), InternetHelper.getVersionUrl(), new NetworkStatusLogger()).execute();
			}
		}

	}

	/**
	 * Logs a warning for each reachability outcome and nothing more.
	 */
	static class NetworkStatusLogger implements ReachabilityChecker.ReachabilityListener {
		
		NetworkStatusLogger()
		{
		}
		
		@Override
		public void onReachable() {
			AppLogger.logWarning(TAG, "Survey will not show. Device is connected to the network.");
		}

		@Override
		public void onUnreachable() {
			AppLogger.logWarning(TAG, "Survey will not show. Device is not connected to the network.");

		}
	}

	

	/**
	 * If the evaluation has not been marked as completed locally, waits for a
	 * network connection and then asks whether the evaluation is already
	 * stored on the server.
	 */
	static void checkSurvey(final InformationActivity activity, final Button button) {
		AppPreferences prefs = new AppPreferences(activity);
		// The local flag is set by a completed survey or by a true server status, and after that
		// no further checks are made.
		if (!prefs.isEvaluationSubmittedLocally()) {
			new ReachabilityChecker(activity, InternetHelper.getVersionUrl(), new SurveyNetworkListener(activity, button)).execute();
		}
	}

	/**
	 * Chooses one state in priority order: before start, hidden once more than a day past the end,
	 * sent (the button opens the QR code), or available. For example, a conference that started
	 * yesterday and ends today, with no local submission, reaches the available branch.
	 */
	final void applyFeedbackState(Button button, TextView headerView, boolean beforeActive, boolean hideFeedback, AppPreferences prefs) {
		boolean isEvalLocallyDone = prefs.isEvaluationSubmittedLocally();
		boolean isEvalActive = false;

		if (beforeActive) {
			headerView.setText(R.string.conferenceEvaluation_heading_beforeActive);
		} else if (hideFeedback) {
			headerView.setText("");
			headerView.setVisibility(View.GONE);

			// make the linearlayout cell with the button invisible as well
			((View) button.getParent().getParent()).setVisibility(View.GONE);
		} else if (isEvalLocallyDone) {
			headerView.setText(R.string.conferenceEvaluation_heading_sent);
			isEvalActive = true;

			button.setText(R.string.information_surveyButton_completedTitle);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showQrCode(view.getContext());
				}
			});
		} else {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchSurvey();
				}
			});

			// The Apptentive event depends on the selected conference.
			String selectedConference = new AppPreferences(this).getConferenceSelected();
			final String eventId = ConfAppPlistParser.getApptentiveEventId(getResources(), selectedConference);

			Apptentive.queryCanShowInteraction(eventId, new SurveyAvailabilityCallback(this, eventId, headerView, button, beforeActive, hideFeedback, prefs));
		}

		((View) button.getParent()).setEnabled(isEvalActive);
		button.setEnabled(isEvalActive);
	}

	/**
	 * Public so it can be registered with Apptentive in launchSurvey. A completed survey stores
	 * the local flag and shows the QR code, which starts the server submission. Either way the
	 * block is then re-rendered, using the same date rules as updateFeedbackButton.
	 */
	public OnSurveyFinishedListener surveyFinishedListener = new OnSurveyFinishedListener() {
		@Override
		public void onSurveyFinished(boolean completed) {
			if (completed) {
				AppLogger.logDebug(TAG, "Survey completed, saving in settings.");
				AppPreferences prefs = new AppPreferences(InformationActivity.this);
				prefs.setEvaluationSubmittedLocally();

				showQrCode(InformationActivity.this);
			} else {
				AppLogger.logDebug(TAG, "Survey was not completed");
			}

			if (!isFinishing()) {
				TextView headerView = (TextView) findViewById(R.id.information_feedback_header);
				Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), getResources());
				boolean beforeActive = true;
				boolean hideFeedback = false;
				if (conference != null) {
					beforeActive = TimeUtil.isInFuture(conference.getStartDate());
					hideFeedback = TimeUtil.isOlderThanOneDay(conference.getEndDate());
				}
				AppPreferences prefs = new AppPreferences(InformationActivity.this);
				applyFeedbackState(feedbackButton, headerView, beforeActive, hideFeedback, prefs);
			}
		}
	};

	/**
	 * Launches the Apptentive survey. If it was shown, the feedback button is
	 * disabled and its state is refreshed three seconds later.
	 */
	private void launchSurvey() {
		// Registered before engage so the end of the survey reaches surveyFinishedListener.
		Apptentive.setOnSurveyFinishedListener(surveyFinishedListener);
		String selectedConference = new AppPreferences(this).getConferenceSelected();
		// The event name depends on the selected conference.
		final String eventId = ConfAppPlistParser.getApptentiveEventId(getResources(), selectedConference);
		Apptentive.engage(this, eventId, new Apptentive.BooleanCallback() {

			@Override
			public void onFinish(boolean wasShown) {
				AppLogger.logDebug(TAG, eventId + " survey was shown: " + wasShown);
				// When wasShown is false the button is left unchanged.
				if (wasShown) {
					((View) feedbackButton.getParent()).setEnabled(false);
					feedbackButton.setEnabled(false);
					Handler handler = new Handler();
					Runnable task = new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								updateFeedbackButton(feedbackButton);
							}
						}
					};
					// The refresh is delayed 3000 ms and is skipped if the activity is finishing
					// by then.
					handler.postDelayed(task, 3000);
				}
			}
		});
	}
}

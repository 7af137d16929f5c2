/*
 * Runs the app's home screen. It shows tiles for schedule, information, speakers, sponsors,
 * Twitter and tickets depending on what the local database holds, rotates banner ads and counts
 * down to the conference start. onCreate may offer a conference picker, then initDashboard draws
 * tiles from stored data and calls loadDashboard, which either downloads the full conference JSON
 * (on first start or an unfinished download) or asks the backend for its version and downloads
 * only when that is newer; onResume repeats the version check. Download callbacks write through
 * ConferenceDownloader, store the version in AppPreferences and then redraw the countdown and
 * tiles. One lazily opened ConferenceDao, one CountDownTimer and one BannerRotator are shared by
 * these paths, and progress is shown through managed dialogs 1 (initial setup) and 5 (updating).
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.apptentive.android.sdk.Apptentive;
import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.network.InternetHelper;
import com.velrovia.apps.android.conference.lib.network.api.ConferenceApi;
import com.velrovia.apps.android.conference.lib.network.headers.RequestHeaders;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.DeviceInfo;
import com.velrovia.apps.android.conference.lib.util.NamedFlag;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleActivity;
import com.velrovia.apps.android.conference.lib.ui.speakers.SpeakersActivity;
import com.velrovia.apps.android.conference.lib.ui.sponsors.SponsorsActivity;
import com.velrovia.apps.android.conference.lib.ui.twitter.TwitterActivity;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerRotator;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main dashboard activity for the app.
 */
public class DashboardActivity extends Activity {
    /**
     * Message text for dialog 4, read when onCreateDialog builds that dialog.
     */
    private String dialogMessage;
    /**
     * Created in setupAds during onCreate. onPause pauses it and onResume restarts it with
     * resumeFrom(0).
     */
    private BannerRotator adsController;

    /**
     * Opened on first use by getDatabase. onDestroy closes it and sets it back to null, so a later
     * getDatabase call opens a new one.
     */
    private ConferenceDao database;
    /**
     * Holds the single running countdown. startCountdown cancels the previous timer before
     * replacing it, and onDestroy cancels the last one so no tick writes to a destroyed view.
     */
    private CountDownTimer countdownTimer;

    /**
     * Does nothing until a conference is selected. The event id is looked up in the plist for that
     * conference and passed to queryCanShowInteraction. Only when that query reports false is
     * Apptentive.engage called, and then with the fixed event name below.
     */
    private void engageApptentiveEvent(){
        AppPreferences appPreferences = new AppPreferences(this);
        if(appPreferences.getConferenceSelected() != null){
            String eventToEngage = ConfAppPlistParser.getApptentiveEventId(
                    getResources(),
                    appPreferences.getConferenceSelected());
            Apptentive.queryCanShowInteraction(eventToEngage, new Apptentive.BooleanCallback() {
                @Override
                public void onFinish(boolean didShow) {
                    if (!didShow){
                        String dummyEvent = "this_event_doesnt_trigger_anything";
                        AppLogger.logDebug("DashboardActivity", "Calling Apptentive.engage on dummyEvent: "+dummyEvent);
                        Apptentive.engage(DashboardActivity.this, dummyEvent);
                    }
                }
            });
        }
    }

    /**
     * shouldRefresh picks the progress dialog and the removal id used in every exit path of the
     * callbacks. A refresh also redraws the countdown from the data already stored before the new
     * download arrives, while the initial path shows only the setup dialog.
     */
    private void fetchConferenceData(final boolean shouldRefresh) {
        // dialog 5: updating data, dialog 1: initial setup
        if (shouldRefresh) {
            showDialogSafely(5);
            updateCountdown();
        } else {
            showDialogSafely(1);
        }
        RequestHeaders.getHeaders(getResources());
        ConferenceApi conferenceApi = ConferenceApi.retrofit.create(ConferenceApi.class);
        // getAllConferences is the default request. It is replaced only when the plist URL setting
        // is exactly "allMultiConference"; "all" and any other value keep the default.
        Call<Object> callAllConferences = conferenceApi.getAllConferences();
        String conferenceJsonUrl = ConfAppPlistParser.getConferenceJsonUrl(getResources());
        if (conferenceJsonUrl.equals("all")) {
            callAllConferences = conferenceApi.getAllConferences();
        } else if (conferenceJsonUrl.equals("allMultiConference")) {
            callAllConferences = conferenceApi.getAllMultiConference();
        }

        // The request runs asynchronously, and the callbacks below touch views and dialogs. On
        // Android, Retrofit's default executor delivers them on the main thread.
        callAllConferences.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                String json = "";

                // A NullPointerException while converting the body is logged and ends the handler
                // before anything is stored, removing the dialog that was shown.
                try {
                    json = new Gson().toJson(response.body(), LinkedTreeMap.class);
                } catch (NullPointerException e) {
                    AppLogger.logErrorMessage("DashboardActivity", "Got a null object response from the <callAllConferences> call to the backend");
                    removeDialog(shouldRefresh ? 5 : 1);
                    return;
                }

                AppLogger.logDebug("DashboardActivity", "JSON: "+json);

                // Reads and writes the version, download state and first-start flag after the body
                // has been turned back into JSON text.
                AppPreferences appPreferences = new AppPreferences(DashboardActivity.this);

                try {
                    // putJsonInDatabase reports whether the JSON was stored. The version saved
                    // afterwards is parsed from the same text, so the stored data and the stored
                    // version stay paired.
                    boolean dataStored = new ConferenceDownloader(DashboardActivity.this).putJsonInDatabase(json);
                    if (dataStored) {
                        appPreferences.setVersion(ConferenceDownloader.getVersionCode(json));
                    }
                    // Once downloadFinished is true it is not reset here, so a later failed store
                    // cannot undo a finished first download. Before that, it takes the result of
                    // this attempt.
                    if (!appPreferences.isDownloadFinished()) {
                        appPreferences.setDownloadFinished(dataStored);
                    }
                    // Redraws only when there is usable data. Example: a first download that fails
                    // to store leaves dataStored and downloadFinished false, so the tiles keep
                    // their empty state, and the next loadDashboard tries a full download again.
                    if (dataStored || appPreferences.isDownloadFinished()) {
                        updateCountdown();
                        setupTiles();
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.retryDataError_message), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Log.e("DashboardActivity", "Unable to get version from JSON: "+e.toString());
                }

                // A refresh always removes dialog 5. Otherwise the initial-setup dialog 1 was shown:
                // it is removed and firstStart cleared.
                if (shouldRefresh) {
                    removeDialog(5);
                } else {
                    removeDialog(1);
                    // firstStart is cleared even when storing failed. The next loadDashboard then
                    // falls back on isDownloadFinished to decide whether to download again.
                    appPreferences.setFirstStart(false);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // The toast is all the user sees on a network failure. firstStart and the stored
                // version stay unchanged, so the next loadDashboard repeats the same kind of
                // request.
                Toast.makeText(
                        DashboardActivity.this,
                        DashboardActivity.this.getResources().getString(R.string.noInternetConnectionError_message),
                        Toast.LENGTH_LONG)
                        .show();
                removeDialog(shouldRefresh ? 5 : 1);
            }
        });
    }

    /**
     * Order matters: the countdown text is cleared and tiles are drawn from whatever the database
     * holds now. Only then does loadDashboard start the network work that may redraw them.
     */
    private void initDashboard() {
        clearCountdownText();
        setupTiles();
        setupAds();
        AppPreferences appPreferences = new AppPreferences(this);

        // The duplicate-speaker check runs only while isCleanedUp is false. When duplicates exist,
        // clearing the version and setting downloadFinished to false makes loadDashboard take the
        // full-download path with dialog 1.
        if(!appPreferences.isCleanedUp()) {
            if (getDatabase().hasDuplicateSpeakers()) {
                appPreferences.clearVersion();
                appPreferences.setLanguages("");
                appPreferences.setDownloadFinished(false);
            }
        }
        ensureTrackFilter(appPreferences);
        loadDashboard();
    }

    private void setupAds(){
        // The banner list comes from the plist resources, and the rotator drives this one image
        // view. onPause and onResume depend on this field being set here during onCreate.
        AdImageView adsImgView = (AdImageView) findViewById(R.id.dashboard_ads);
        List<BannerRotator.BannerEntry> banners = ConfAppPlistParser.getBanners(getResources());
        adsController = new BannerRotator(adsImgView, banners, this, getPackageName());
    }

    /**
     * An empty track filter gets "track_filter_all", the same default that resetConferenceFilter
     * writes when the conference changes.
     */
    private void ensureTrackFilter(AppPreferences appPreferences){
        if(appPreferences.getTrackFilter().isEmpty()){
            appPreferences.setTrackFilter("track_filter_all");
        }
    }

    /**
     * Engages Apptentive and resets the conference and track filters for the selected conference.
     */
    private void resetConferenceFilter(){
        // The selector writes the new conference before calling this method, so the event lookup
        // here and the filter lookup below both use the new choice.
        engageApptentiveEvent();
        AppPreferences appPreferences = new AppPreferences(this);

        // The filter is the conference id from the plist for the selected conference, so later
        // screens see only that conference's data.
        String filter = ConfAppPlistParser.getConferenceId(getResources(), appPreferences.getConferenceSelected());
        appPreferences.setConferenceFilter(filter);
        appPreferences.setTrackFilter("track_filter_all");
    }

    /**
     * Each tile is shown with a click listener when its data exists and hidden with GONE
     * otherwise. Because it is called again after each successful download, tiles can appear once
     * data arrives.
     */
    private void setupTiles() {
        View logo = findViewById(R.id.logo);
        // A null conference leaves both URLs null, which hides the Twitter tile, leaves the logo
        // without a listener and hides the tickets tile when its flag is set.
        Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), this.getResources());
        String twitterURL = null;
        String websiteURL = null;
        if (conference != null) {
            twitterURL = conference.getTwitterAccount();
            websiteURL = conference.getWebsiteUrl();
        }

        // The logo opens the conference's website URL, and only gets a listener when that
        // value is present.
        if (UrlUtil.hasValue(websiteURL)) {
            final String logoUrl = websiteURL;
            ViewHelper.setClickListenerWithFeedback(logo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(logoUrl));
                    startActivity(intent);
                    Analytics.trackConferenceLogoClicked("DashboardActivity", logoUrl);
                }
            });
        }


        // The cursor is only a presence test and is closed at once. Any non-null cursor, even an
        // empty one, shows both the schedule and the information tiles.
        final Cursor sessionsCursor = getDatabase().getSessionsLegacy();
        if (sessionsCursor != null) {
            sessionsCursor.close();
            findViewById(R.id.schedule_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.information_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.schedule_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(v.getContext(), ScheduleActivity.class);
                    startActivity(intent);
                    Analytics.trackMenuItemValue("Schedule");
                }
            });
            findViewById(R.id.information_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(v.getContext(), InformationActivity.class);
                    startActivity(intent);
                    Analytics.trackMenuItemValue("Info");
                }
            });
        } else {
            findViewById(R.id.schedule_layout).setVisibility(View.GONE);
            findViewById(R.id.information_layout).setVisibility(View.GONE);
        }


        final View speakersLayout = findViewById(R.id.speakers_layout);
        // Same presence test as sessions: a non-null cursor, closed right away, is enough to show
        // the speakers tile.
        final Cursor speakersCursor = getDatabase().getAllSpeakers();
        if (speakersCursor != null) {
            speakersCursor.close();
            speakersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(v.getContext(), SpeakersActivity.class);
                    startActivity(intent);
                    Analytics.trackMenuItemValue("Speakers");
                }
            });
            speakersLayout.setVisibility(View.VISIBLE);
        } else {
            speakersLayout.setVisibility(View.GONE);
        }

        final View sponsorsLayout = findViewById(R.id.sponsors_layout);
        // Unlike the cursor checks, this tile needs at least one sponsor entry in the returned
        // list.
        if (!getDatabase().getSponsorsWithTypes().isEmpty()) {
            sponsorsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(v.getContext(), SponsorsActivity.class);
                    startActivity(intent);
                    Analytics.trackMenuItemValue("Sponsors");
                }
            });
            sponsorsLayout.setVisibility(View.VISIBLE);
        } else {
            sponsorsLayout.setVisibility(View.GONE);
        }

        final View twitterLayout = findViewById(R.id.twitter_layout);

        // Only the presence of a Twitter account on the conference is checked. The account itself
        // is not passed to TwitterActivity.
        if (UrlUtil.hasValue(twitterURL)) {
            twitterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(v.getContext(), TwitterActivity.class);
                    startActivity(intent);
                    Analytics.trackMenuItemValue("Twitter");
                }
            });
            twitterLayout.setVisibility(View.VISIBLE);
        } else {
            twitterLayout.setVisibility(View.GONE);
        }

        final View ticketsLayout = findViewById(R.id.tickets_layout);
        // The ticket entry's name is used as the URL. Example: with the flag set and a start date
        // already past, the tile is hidden; with the flag unset it shows whatever the date.
        final NamedFlag ticketsInfo = ConfAppPlistParser.getTicket(getResources());
        // Needs a ticket entry with a name, which is opened as a URL. With the flag unset the tile
        // always shows; with it set, it shows only while the conference start is in
        // the future.
        if (ticketsInfo != null && ticketsInfo.getName() != null
                && (!ticketsInfo.getFlag() || conference != null && TimeUtil.isInFuture(conference.getStartDate()))) {
            ticketsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketsInfo.getName()));
                    startActivity(intent);
                    Analytics.trackMenuItemValue("Tickets");
                }
            });
            ticketsLayout.setVisibility(View.VISIBLE);
        } else {
            ticketsLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Without a stored conference nothing happens, so the text keeps its previous value, which is
     * empty after initDashboard.
     */
    private void updateCountdown() {
        Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), this.getResources());
        if (conference != null) {
            startCountdown(conference.getStartDate(), conference.getEndDate());
        }
    }

    /**
     * Runs from loadDashboard once data exists and from every onResume. Only the backend version
     * number is fetched; the full download starts only when that number calls for it.
     */
    private void checkForUpdate() {
        engageApptentiveEvent();
        RequestHeaders.getHeaders(getResources());
        ConferenceApi conferenceApi = ConferenceApi.retrofit.create(ConferenceApi.class);
        Call<Object> callVersion = conferenceApi.getVersion();

        callVersion.enqueue(new Callback<Object>(){
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                JSONObject jsonObject;
                try {
                    // The body arrives as Gson's LinkedTreeMap and is wrapped in a JSONObject so
                    // the same getVersionCode parser used for full downloads can read it.
                    jsonObject = new JSONObject((LinkedTreeMap) response.body());
                } catch (NullPointerException e) {
                    AppLogger.logErrorMessage("DashboardActivity", "Got a null object response from the <getVersion> call to the backend");
                    return;
                }

                // Stays -1 when the version cannot be parsed. A refresh then comes from
                // isVersionUnset, or from a stored version below -1.
                int jsonVersion = -1;
                try {
                    jsonVersion = ConferenceDownloader.getVersionCode(jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("DashboardActivity", "Could not parse JSON version");
                }

                AppPreferences appPreferences = new AppPreferences(DashboardActivity.this);
                InternetHelper.checkConferenceChange(DashboardActivity.this, appPreferences);
                // Example: stored 3 and backend 5 give true; stored 5 and backend 5 give false,
                // unless isVersionUnset below forces a download.
                boolean shouldRefresh = appPreferences.getVersion() < jsonVersion;
                if (appPreferences.isVersionUnset() || shouldRefresh) {
                    AppLogger.logDebug(
                            "DashboardActivity",
                            "Local version " + appPreferences.getVersion() + ", JSON version " + jsonVersion + ". Downloading data...");
                    shouldRefresh = true;
                }
                if (shouldRefresh) {
                    // Uses the refresh path, so dialog 5 is shown and firstStart is left alone.
                    fetchConferenceData(true);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // A failed version check is only logged, so offline launches keep the stored data
                // without any message.
                AppLogger.logDebug("DashboardActivity", "Not checking for an update, no connection.");
            }
        });
    }

    /**
     * Shows a conference selector when conference selections are configured
     * and no conference has been selected yet.
     */
    private void showConferenceSelector(){
        // The dialog cannot be cancelled, so a choice must be made. show() does not block, so
        // onCreate continues into initDashboard before the user picks.
        final AppPreferences appPreferences = new AppPreferences(this);
        if(ConfAppPlistParser.hasConferenceSelections(getResources()) &&
                getResources().getStringArray(R.array.conference_selection) != null &&
                appPreferences.getConferenceSelected() == null){
            final String[] conferences = getResources().getStringArray(R.array.conference_selection);

            // The text string is set as the title first and then replaced when
            // dialog_conf_sel_title is non-empty.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_conf_sel_text))
                    .setCancelable(false);

            String dialogTitle = getString(R.string.dialog_conf_sel_title);
            if(dialogTitle != null && !dialogTitle.isEmpty()){
                builder.setTitle(dialogTitle);
            }

            builder.setItems(conferences, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // The index refers to the same array passed to setItems, so it always matches
                    // a listed conference.
                    appPreferences.setConferenceSelected(conferences[index]);
                    resetConferenceFilter();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Skips showing while the activity is finishing. A BadTokenException, thrown when the window
     * is no longer valid, is logged instead of crashing.
     */
    private void showDialogSafely(int dialogId) {
        if (!isFinishing()) {
            try {
                showDialog(dialogId);
            } catch (WindowManager.BadTokenException e) {
                AppLogger.logCaughtException("DashboardActivity", e);
            }
        }
    }

    /**
     * Opens the DAO on first use, including after onDestroy has closed and cleared it.
     */
    protected ConferenceDao getDatabase() {
        if (database == null) {
            database = new ConferenceDao(this);
        }
        return database;
    }

    /**
     * A first start or an unfinished download leads to a full download under dialog 1; otherwise
     * only the version check runs. The retry buttons of dialogs 2 and 3 call this again.
     */
    protected void loadDashboard() {
        AppPreferences appPreferences = new AppPreferences(this);
        // Runs before the first-start flag is read, with the launching intent passed along.
        Analytics.syncFirstRunState("DashboardActivity", appPreferences, getIntent());
        if (appPreferences.isFirstStart()
                || !appPreferences.isDownloadFinished()) {
            fetchConferenceData(false);
        } else {
            checkForUpdate();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabled before setContentView so the inflated layout can use vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


        setContentView(R.layout.activity_dashboard);

        // Shows an optional conference selector when one is configured
        showConferenceSelector();
        // Runs right after the selector is shown, so the first load uses whatever conference, if
        // any, was selected earlier.
        initDashboard();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Both the OK button and a cancel just dismiss. Touching outside does not cancel.
            case 4: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(dialogMessage).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                AlertDialog quitAlert = builder.create();
                quitAlert.setCanceledOnTouchOutside(false);
                if (!isFinishing()) {
                    try {
                        quitAlert.show();
                        AppLogger.logDialogShown(
                                "DashboardActivity",
                                "",
                                dialogMessage);
                    } catch (WindowManager.BadTokenException e) {
                        AppLogger.logCaughtException("DashboardActivity", e);
                    }
                }
                break;
            }
            // Retry engages Apptentive again and reruns loadDashboard. Cancelling with back
            // finishes the activity, because touching outside is disabled.
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.initialSetupAlert_title);
                builder.setMessage(R.string.retryDataError_message).setPositiveButton(R.string.try_again,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                engageApptentiveEvent();
                                loadDashboard();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                AlertDialog quitAlert = builder.create();
                quitAlert.setCanceledOnTouchOutside(false);
                if (!isFinishing()) {
                    try {
                        quitAlert.show();
                        AppLogger.logDialogShown(
                                "DashboardActivity",
                                getString(R.string.initialSetupAlert_title),
                                getString(R.string.retryDataError_message));
                    } catch (WindowManager.BadTokenException e) {
                        AppLogger.logCaughtException("DashboardActivity", e);
                    }
                }
                break;
            // Same retry and quit behaviour as dialog 2, with the refresh error text and no
            // Apptentive call.
            case 3:
                AlertDialog.Builder dataRefreshBuilder = new AlertDialog.Builder(this);
                dataRefreshBuilder.setTitle(R.string.initialSetupAlert_title);
                dataRefreshBuilder.setMessage(R.string.refreshingDataError_message).setPositiveButton(R.string.try_again,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadDashboard();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                AlertDialog dataRefreshQuitAlert = dataRefreshBuilder.create();
                dataRefreshQuitAlert.setCanceledOnTouchOutside(false);
                if (!isFinishing()) {
                    try {
                        dataRefreshQuitAlert.show();
                        AppLogger.logDialogShown(
                                "DashboardActivity",
                                getString(R.string.initialSetupAlert_title),
                                getString(R.string.refreshingDataError_message));
                    } catch (WindowManager.BadTokenException e) {
                        AppLogger.logCaughtException("DashboardActivity", e);
                    }
                }
                break;
            // Initial-setup progress for the first download. It cannot be cancelled, so it stays
            // up until a fetch callback removes id 1.
            case 1: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.initialSetupAlert_title);
                progressDialog.setMessage(getString(R.string.initialSetupAlert_message));
                return progressDialog;
            }
            // Updating-data progress for refreshes. It is logged when built, which happens once
            // per fetch because removeDialog clears the cached instance.
            case 5: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.dashboard_dialog_updating_data));
                AppLogger.logDialogShown(
                        "DashboardActivity",
                        "",
                        getString(R.string.dashboard_dialog_updating_data));
                return progressDialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is hidden, and returning false means no options menu is shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawableManager.getInstance().clearCache();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }
    @Override
    protected void onPause() {
        // Pauses banner rotation while the screen is not visible.
        super.onPause();
        if (adsController != null) {
            adsController.pause();
        }
    }

    @Override
    protected void onResume() {
        // The countdown is redrawn only once a download has finished, because before that there
        // may be no stored conference. Every resume also runs a version check.
        super.onResume();
        if (adsController != null) {
            adsController.resumeFrom(0);
        }

        AppPreferences appPreferences = new AppPreferences(this);
        if (appPreferences.isDownloadFinished()) {
            updateCountdown();
        }
        checkForUpdate();
    }

    @Override
    protected void onStart() {
        // The launching intent is passed along with the screen name.
        super.onStart();
        Analytics.trackActivityEntered("DashboardActivity", getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStopped("DashboardActivity", getIntent());
    }

    /**
     * Empties the countdown view so no text shows before a conference has been loaded.
     */
    protected void clearCountdownText() {
        ((TextView) findViewById(R.id.countdown_textView)).setText("");
    }

    protected void startCountdown(final String startDate, String endDate) {
        // Milliseconds from now until the conference start; negative once that time has passed.
        long untilConference = TimeUtil.getMillis(startDate) - System.currentTimeMillis();
        // The heading above or beside the countdown, built from the same start and end dates.
        final String dateRange = TimeUtil.formatDateRange(this.getResources(), startDate, endDate);

        final TextView countdownTextView = (TextView) findViewById(R.id.countdown_textView);
        final boolean isTablet = DeviceInfo.isTablet(this);
        // Tablets show the heading and countdown on one scrolling line. The marquee runs only
        // while the view is selected.
        if (isTablet) {
            countdownTextView.setSingleLine();
            countdownTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            countdownTextView.setSelected(true);
        }

        // Ticks once a minute until the conference start. If that start is already
        // past, the duration is not positive and the timer goes straight to onFinish, which shows
        // the welcome text. A running countdown is replaced, and onDestroy cancels the last one.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // Example: ten days, five hours and thirty minutes before the start gives 883,800,000 ms,
        // which yields 1 week, 3 days and 5 hours.
        countdownTimer = new CountDownTimer(untilConference, 1000 * 60) {
            // Splits the remaining time into whole weeks, days of the current week and hours of
            // the current day. Minutes are dropped. The largest constant, 604,800,000, still fits
            // in an int, but any larger multiplier would overflow before the long division.
            private String getCountdown(long msUntilStart) {
                long hours = (msUntilStart / (1000 * 60 * 60)) % 24; // ... after a day
                long days = (msUntilStart / (1000 * 60 * 60 * 24)) % 7; // ... after a week
                long weeks = (msUntilStart / (1000 * 60 * 60 * 24 * 7));

                String countdownText = "";
                // When less than an hour remains, all three parts are zero and the empty string
                // tells onTick to show the welcome text.
                if (weeks > 0 || days > 0 || hours > 0) {
                    StringBuilder timeFormat = new StringBuilder();

                    if (weeks > 0) {
                        timeFormat.append(weeks);
                        timeFormat.append(" ");
                        if (weeks == 1) {
                            timeFormat.append(getString(R.string.dashboard_counter_week));
                        } else {
                            timeFormat.append(getString(R.string.dashboard_counter_weeks));
                        }
                        timeFormat.append(" ");
                    }

                    if (days > 0) {
                        timeFormat.append(days);
                        timeFormat.append(" ");
                        if (days == 1) {
                            timeFormat.append(getString(R.string.dashboard_counter_day));
                        } else {
                            timeFormat.append(getString(R.string.dashboard_counter_days));
                        }
                        timeFormat.append(" ");
                    }

                    // The joining word appears whenever a week or day part exists, and hours are
                    // always printed after it. For example, exactly two days gives "2 days and 0
                    // hours".
                    if (days > 0 || weeks > 0) {
                        timeFormat.append(getString(R.string.dashboard_counter_and));
                        timeFormat.append(" ");
                    }

                    timeFormat.append(hours + " ");
                    if (hours == 1) {
                        timeFormat.append(getString(R.string.dashboard_counter_hour));
                    } else {
                        timeFormat.append(getString(R.string.dashboard_counter_hours));
                    }

                    // The built phrase is inserted into the dashboard_counter_text format string.
                    countdownText = String.format(getResources().getString(R.string.dashboard_counter_text), timeFormat.toString());
                }

                return countdownText;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Called once right after start and then about every minute, with the remaining
                // milliseconds.
                String countdown = getCountdown(millisUntilFinished);
                SpannableString dateSpanString = buildSpannable(dateRange, countdown);
                if (countdown.isEmpty()) {
                    dateSpanString = welcomeText();
                }

                countdownTextView.setText(dateSpanString);
            }


            // Formats the welcome string with the app label and the conference start year, under
            // the same date heading.
            private SpannableString welcomeText() {
                String appName = getString(R.string.app_label);
                String year = String.valueOf(TimeUtil.getYear(startDate));
                String welcome = String.format(getString(R.string.dashboard_counter_welcome), appName, year);

                return buildSpannable(dateRange, welcome);
            }

            // On phones the heading and detail are split by a newline; on tablets they sit on one
            // line split by a tab, with the heading reduced to the small text size.
            private SpannableString buildSpannable(String heading, String detail) {
                SpannableString dateSpanString = new SpannableString(heading + "\n" + detail);

                int headingSize = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
                int detailSize = getResources().getDimensionPixelSize(R.dimen.text_size_small);

                if (isTablet) {
                    dateSpanString = new SpannableString(heading + "\t" + detail);
                    headingSize = getResources().getDimensionPixelSize(R.dimen.text_size_small);
                }

                // The heading gets the conference color, its size and bold style. Exclusive bounds
                // stop the spans from spreading to text inserted at the edges.
                dateSpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.conference_text_color)), 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateSpanString.setSpan(new AbsoluteSizeSpan(headingSize), 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The second span starts at heading.length(), so the separator is styled gray and
                // small along with detail.
                dateSpanString.setSpan(new AbsoluteSizeSpan(detailSize), heading.length(), dateSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateSpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), heading.length(), dateSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return dateSpanString;
            }

            @Override
            public void onFinish() {
                // Reached when the countdown ends, or right away when the start is already past,
                // so the view ends on the welcome text.
                countdownTextView.setText(welcomeText());
            }
        }.start();
    }
}

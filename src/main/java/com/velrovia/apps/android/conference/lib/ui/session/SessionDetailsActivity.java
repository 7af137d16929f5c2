/*
 * Shows one conference session, chosen by the "sessionid" intent extra, and lets the user
 * favorite, share and evaluate it. Each onResume starts two background tasks, one filling the
 * header and description and one filling the speaker list, then binds the favorite toggle and the
 * evaluation form on the main thread. All of them share one ConferenceDao that is created lazily
 * and closed in onDestroy after both tasks are cancelled. Evaluation answers are stored in
 * AppPreferences as one string joined with LIST_SEPARATOR and split back by position when the form
 * is rebuilt. Sharing builds a text that is fitted to 140 characters by shortening the session
 * title.
 */
package com.velrovia.apps.android.conference.lib.ui.session;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.model.ScheduleItem;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.text.Alphabet;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.DeviceUtil;
import com.velrovia.apps.android.conference.lib.helper.KeyboardUtil;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.util.evaluation.EvaluationHelper;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleCursorAdapter;
import com.velrovia.apps.android.conference.lib.ui.speakers.SpeakerDetailsActivity;
import com.velrovia.apps.android.conference.lib.utils.ads.AdAnimations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SessionDetailsActivity extends Activity {
    // joins the stored evaluation answers; split() reads it as a regular expression
    private static final String LIST_SEPARATOR = ",&.…-" + Alphabet.ALPHABET + "÷≥";
    /**
     * Replaced by every onResume; onDestroy uses this reference to cancel the load, and that
     * cancellation makes the task close its cursor in onCancelled.
     */
    private SessionLoadTask sessionTask;
    /**
     * Null until getDatabase first runs and null again after onDestroy closes it.
     */
    private ConferenceDao database;
    private SpeakerLoadTask speakerTask;
    /**
     * Assigned in bindEvaluation after the rows are built. The shared rating listener reads this
     * field when a star changes, not when the listener is created.
     */
    private Button submitButton;
    /**
     * Set by bindFavorite in onResume. SessionLoadTask.onPostExecute reads it later; that works
     * because onPostExecute runs on the main thread after onResume has returned.
     */
    private ToggleButton favoriteButton;

    /**
     * Creates the DAO on first use and returns the same one after that. Both tasks' doInBackground
     * methods, the share button and bindEvaluation all go through this method.
     */
    protected ConferenceDao getDatabase() {
        if (database == null) {
            database = new ConferenceDao(this);
        }
        return database;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessiondetails);
        // Leaves the soft keyboard as it was when this window gains focus, so opening the screen
        // does not pop it up for the comment field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an action bar no custom header is installed and no menu is shown, so the home,
        // share and back buttons get no listeners.
        if (getActionBar() == null) {
            return false;
        }
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.actionbar_session_details);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.sessionDetail_title);

        ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dashboardIntent = new Intent(SessionDetailsActivity.this, DashboardActivity.class);
                // CLEAR_TOP with SINGLE_TOP goes back to a running dashboard and finishes the
                // activities above it instead of stacking a second dashboard.
                dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dashboardIntent);
                Analytics.trackHomeButton("SessionDetailsActivity");
            }
        });
        ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_share_button), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is read from the database again rather than from the loaded
                // views. Nothing happens when no session row is found.
                String sessionId = getSessionId(getIntent());
                Cursor sessionCursor = getDatabase().getSessionById(sessionId);
                if (sessionCursor == null) {
                    return;
                }
                String url = sessionCursor.getString(sessionCursor.getColumnIndex("url"));
                String message = buildShareMessage(sessionCursor, sessionId, url);
                // Closed only after buildShareMessage, which still reads the "name" column from
                // this cursor.
                sessionCursor.close();

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                // ACTION_SEND with a text/plain type lets the system offer any app that accepts
                // shared text.
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);
                Analytics.trackShareButtonClicked("SessionDetailsActivity", url);
            }
        });
        ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_back_button), new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return true;
    }

    /**
     * Builds the share text once and, if it is longer than 140 characters, builds it again with a
     * shorter title. For example, a 150-character text with a 30-character title gives an
     * overshoot of 10 and a resized length of 20. The first 19 title characters are kept and an
     * ellipsis is added, so the text becomes exactly 140 characters. If the title is no longer
     * than overshoot + 1, the whole title clause is dropped and the result may still be over 140.
     */
    private String buildShareMessage(Cursor sessionCursor, String sessionId, String url) {
        List<Speaker> speakers = getDatabase().getSpeakersBySession(sessionId);
        // Only the first speaker is named. An empty name makes buildShareText leave out the
        // possessive part.
        String speakerLastName = speakers.isEmpty() ? "" : speakers.get(0).getLastName();
        String title = sessionCursor.getString(sessionCursor.getColumnIndex("name")).trim();
        String titleClause = ": '" + title + "'";
        // load the conference to get the additional bits for the share text:
        Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), getResources());
        String conferenceName = conference.getName();
        List<String> hashtagList = conference.getHashtagList();
        String conferenceCity = conference.getCity();
        String twitterAccount = conference.getTwitterAccount();
        String message = buildShareText(twitterAccount, url, speakerLastName, titleClause, conferenceName, conferenceCity, hashtagList);
        if (message.length() > 140) {
            // The overshoot is the number of characters that must come off the title.
            int overshoot = message.length() - 140;
            int resizedTitleLength = title.length() - overshoot;

            if (resizedTitleLength > 1) {
                String shorterTitle = title.substring(0, resizedTitleLength);
                // the last char in the shorter title is not removed but replaced with an ellipsis:
                shorterTitle = shorterTitle.substring(0, shorterTitle.length() - 1) + "…";
                titleClause = ": '" + shorterTitle + "'";
            } else {
                titleClause = "";
            }
            message = buildShareText(twitterAccount, url, speakerLastName, titleClause, conferenceName, conferenceCity, hashtagList);
        }
        return message;
    }

    /**
     * Produces text such as "Check out Smith's session: 'Title' ConfName in City" followed by one
     * link, then every non-empty hashtag with a leading "#". A session URL is preferred; the
     * Twitter account is used only when the URL has no value, and it is appended as stored.
     */
    private static String buildShareText(String twitterAccount, String url, String speakerLastName, String titleClause, String conferenceName, String conferenceCity, List<String> hashtagList) {
        String message = "Check out ";
        message += speakerLastName.isEmpty() ? "" : speakerLastName + "'s ";
        message += "session";
        message += titleClause;
        message += " " + conferenceName;
        message += " in " + conferenceCity;
        if (UrlUtil.hasValue(url)) {
            message += " " + url;
        } else if (UrlUtil.hasValue(twitterAccount)) {
            message += " " + twitterAccount;
        }
        for (String hashtag : hashtagList) {
            if (UrlUtil.hasValue(hashtag)) {
                message += " #" + hashtag;
            }
        }
        return message;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sessionTask != null) {
            // cancel(false) does not interrupt a running doInBackground. It stops onPostExecute
            // from running, so SessionLoadTask's cursor goes to onCancelled instead.
            sessionTask.cancel(false);
            sessionTask = null;
        }
        if (speakerTask != null) {
            speakerTask.cancel(false);
            speakerTask = null;
        }
        if (database != null) {
            // Setting the field to null means a later getDatabase call would open a new DAO rather
            // than reuse the closed one.
            database.close();
            database = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent and reads getIntent, so storing the new intent here
        // makes the next load use the new session id.
        setIntent(intent);
        ScrollView scrollView = (ScrollView) findViewById(R.id.sessiondetails_scrollview);
        // The same instance is reused for another session, so the view scrolls back to the top and
        // does not keep the previous position.
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from speaker details reloads the session and
        // rebinds the favorite and the evaluation state.
        String sessionId = getSessionId(getIntent());
        if (!UrlUtil.hasValue(sessionId)) {
            // With no id, nothing is loaded and the views stay as the layout declares them.
            return;
        }

        startLoaders(sessionId);
        // Must run before SessionLoadTask.onPostExecute uses favoriteButton; the task's result is
        // delivered later on the main thread, so this order holds.
        bindFavorite(sessionId);
        // Runs synchronously on the main thread, unlike the two loaders started just above.
        bindEvaluation(sessionId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivityEntered("SessionDetailsActivity", getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStopped("SessionDetailsActivity", getIntent());
    }

    /**
     * Returns null when the extra is absent. onResume stops on that, while the share button passes
     * the value straight to getSessionById.
     */
    private static String getSessionId(Intent intent) {
        if (intent.hasExtra("sessionid")) {
            return intent.getStringExtra("sessionid");
        }
        return null;
    }

    /**
     * Both tasks receive the same session id as their only argument.
     */
    private void startLoaders(String sessionId) {
        sessionTask = new SessionLoadTask();
        sessionTask.execute(sessionId);
        speakerTask = new SpeakerLoadTask();
        speakerTask.execute(sessionId);
    }

    /**
     * Returns true only when every stored conference has finalised session dates, and also when
     * there are no conferences. All entries are checked even after a false one is found; the
     * result is the same.
     */
    private boolean allSessionDatesFinalised() {
        List<Conference> conferences = getDatabase().getConferences();
        boolean allFinalised = true;
        for (Conference conf : conferences) {
            if (!conf.isSessionDatesFinalised()) {
                allFinalised = false;
            }
        }
        return allFinalised;
    }

    private void bindFavorite(final String sessionId) {
        favoriteButton = (ToggleButton) findViewById(R.id.sessionDetailFavorite);
        favoriteButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user presses are saved. SessionLoadTask.onPostExecute calls setChecked from
                // the stored value, and without this check that call would write the same value
                // back to the database.
                if (buttonView.isPressed()) {
                    getDatabase().setFavorite("SessionDetailsActivity", sessionId, isChecked);
                }
            }
        });

        // A long press spins the toggle. The code passes 2 when it is checked and 1 otherwise.
        // Returning true consumes the press, so no click or toggle follows it.
        favoriteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean isFavorite = ((ToggleButton) v).isChecked();
                v.startAnimation(AdAnimations.createSpinAnimation(isFavorite ? 2 : 1));
                return true;
            }
        });
    }

    /**
     * Hides the speaker section while loading, reads the session's speakers off the main thread,
     * then either hides the title and list or rebuilds them.
     */
    private class SpeakerLoadTask extends AsyncTask<String, Void, List<Speaker>> {
        @Override
        protected void onPreExecute() {
            View speakerLayout = findViewById(R.id.sessionDetailSpeakersLayout);
            // Keeps the previous session's speakers hidden until the new list arrives.
            speakerLayout.setVisibility(View.GONE);
        }

        @Override
        protected List<Speaker> doInBackground(String... arguments) {
            return getDatabase().getSpeakersBySession(arguments[0]);
        }

        @Override
        protected void onPostExecute(List<Speaker> speakers) {
            if (speakers.isEmpty()) {
                TextView speakersTitle = (TextView) findViewById(R.id.sessionDetailSpeakersTitle);
                LinearLayout speakersLayout = (LinearLayout) findViewById(R.id.sessionDetailSpeakersLayout);
                speakersTitle.setVisibility(View.GONE);
                speakersLayout.setVisibility(View.GONE);
            } else {
                showSpeakers(speakers);
            }
        }

        /**
         * The section title is singular for one speaker and plural for more. removeAllViews clears
         * earlier rows, so rebuilding on each resume does not duplicate them.
         */
        private void showSpeakers(List<Speaker> speakerList) {
            TextView speakersTitle = (TextView) findViewById(R.id.sessionDetailSpeakersTitle);
            LinearLayout speakersLayout = (LinearLayout) findViewById(R.id.sessionDetailSpeakersLayout);
            if (speakerList.size() < 1) {
                speakersTitle.setVisibility(View.GONE);
                speakersLayout.setVisibility(View.GONE);
            } else if (speakerList.size() == 1) {
                speakersTitle.setText(getString(R.string.sessionDetail_sectionTitle_speaker));
                speakersTitle.setVisibility(View.VISIBLE);
                speakersLayout.setVisibility(View.VISIBLE);
            } else {
                speakersTitle.setText(getString(R.string.sessionDetail_sectionTitle_speakers));
                speakersTitle.setVisibility(View.VISIBLE);
                speakersLayout.setVisibility(View.VISIBLE);
            }
            speakersLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            for (Speaker speaker : speakerList) {
                View speakerView = createSpeakerView(speaker, inflater);
                speakersLayout.addView(speakerView);
                // Adds a divider after every row except the last, so for three speakers the layout
                // holds speaker, divider, speaker, divider, speaker.
                if (speakerList.indexOf(speaker) < speakerList.size() - 1) {
                    speakersLayout.addView(createDivider(speakersLayout.getContext()));
                }
            }
            speakersLayout.invalidate();
        }

        /**
         * Fills one speaker row with the trimmed full name, the company and the image. Tapping the
         * row opens that speaker's details.
         */
        private View createSpeakerView(final Speaker speaker, LayoutInflater inflater) {
            View speakerView = inflater.inflate(R.layout.speaker_item, null);
            final String uniqueId = speaker.getUniqueId();
            final String fullName = speaker.getFullName();
            TextView speakerNameText = (TextView) speakerView.findViewById(R.id.sessionSpeakerName);
            TextView speakerCompanyText = (TextView) speakerView.findViewById(R.id.sessionSpeakerCompany);
            ImageView speakerImage = (ImageView) speakerView.findViewById(R.id.sessionSpeakerImg);

            speakerNameText.setText(fullName.trim());
            speakerCompanyText.setText(speaker.getCompany());
            DrawableManager.getInstance().displaySpeakerImage(speaker.getImageUrl(), speakerImage);

            speakerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent showSpeaker = new Intent(SessionDetailsActivity.this, SpeakerDetailsActivity.class);
                    // SpeakerDetailsActivity receives the speaker under the "speakerID" key.
                    showSpeaker.putExtra("speakerID", uniqueId);
                    // REORDER_TO_FRONT brings a running speaker details screen forward instead of
                    // starting another one.
                    showSpeaker.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(showSpeaker);
                    Analytics.trackSpeakerDetail("SessionDetailsActivity", fullName);
                }
            });
            return speakerView;
        }
    }

    /**
     * Decides which of four evaluation states applies: future session, already evaluated, open, or
     * too late. It then rebuilds the question rows and either enables submitting or locks every
     * row. It is called from onResume and again after each submit.
     */
    private void bindEvaluation(final String sessionId) {
        Cursor sessionCursor = getDatabase().getSessionById(sessionId);
        if (sessionCursor == null) {
            return;
        }
        // The start date and title are read before the cursor is closed a few lines below, because
        // a closed cursor can no longer be read.
        String sessionStartDate = sessionCursor.getString(sessionCursor.getColumnIndex("startDate"));
        final String title = sessionCursor.getString(sessionCursor.getColumnIndex("name"));
        TextView evaluationSectionTitleText = (TextView) findViewById(R.id.sessionDetail_section_title_evaluation);
        evaluationSectionTitleText.setText(getString(R.string.sessionDetail_sectionTitle_evaluation));
        sessionCursor.close();
        Conference conference = ConferenceRepository.getInstance().loadConference(getDatabase(), getResources());
        // This window is measured from the conference end, not from this session's start.
        boolean isOlderThanOneDay = TimeUtil.isOlderThanOneDay(conference.getEndDate());
        boolean isInFuture = TimeUtil.isInFuture(sessionStartDate);

        final AppPreferences prefs = new AppPreferences(this);
        final List<String> answers = new ArrayList<String>();
        boolean userHasEvaluated = false;
        // An empty stored string means no evaluation. Otherwise it is split back into answers, for
        // example a stored "4", separator, "5", separator, "Nice" gives ["4", "5", "Nice"].
        String storedEvaluation = prefs.getSessionEvaluation(this, sessionId);
        if (!storedEvaluation.isEmpty()) {
            List<String> storedResponses = splitRatings(storedEvaluation);
            for (String s : storedResponses) {
                answers.add(s);
            }
            userHasEvaluated = true;
        }
        String evaluationRatingHeaderString = getString(R.string.sessionRating_heading_active);
        // Reset on every bind, so the submitted label shows only when the evaluated branch below
        // sets it visible.
        findViewById(R.id.sessionDetailEvaluationSubmitted).setVisibility(View.GONE);
        // Only one state allows submitting. The session must have started, no evaluation may be
        // saved yet, and the conference end must be no more than a day old. Future sessions show
        // the "before active" heading, saved evaluations show the submitted label, and older ones
        // show no heading.
        boolean isLegalEvaluation = false;
        if (isInFuture) {
            evaluationRatingHeaderString = getString(R.string.sessionRating_heading_beforeActive);
        } else if (userHasEvaluated) {
            evaluationRatingHeaderString = "";
            findViewById(R.id.sessionDetailEvaluationSubmitted).setVisibility(View.VISIBLE);
        } else if (!isOlderThanOneDay) {
            evaluationRatingHeaderString = getString(R.string.sessionRating_heading_active);
            isLegalEvaluation = true;
        } else {
            // The session has started, no evaluation is saved and the conference ended more than a
            // day ago, so no heading is shown and the form stays locked.
            evaluationRatingHeaderString = "";
        }

        final LinearLayout listLayout = (LinearLayout) findViewById(R.id.sessionDetailEvaluationListLayout);
        TextView evaluationHeaderText = (TextView) findViewById(R.id.sessionDetailEvaluationHeader);
        evaluationHeaderText.setText(evaluationRatingHeaderString);
        // An empty heading is hidden so it leaves no blank line above the questions.
        if (evaluationRatingHeaderString.isEmpty()) {
            evaluationHeaderText.setVisibility(View.GONE);
        } else {
            evaluationHeaderText.setVisibility(View.VISIBLE);
        }

        // Rows are built first, with saved answers filled in when there are any, because the
        // enabling and locking below walk those rows.
        populateEvaluationList(userHasEvaluated, answers, listLayout);
        submitButton = (Button) findViewById(R.id.sessionDetail_submit);

        if (isLegalEvaluation) {
            // The button's parent container is shown and hidden as a whole, so whatever it wraps
            // goes with it.
            View parentView = (View) submitButton.getParent();
            parentView.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            List<Speaker> speakers = getDatabase().getSpeakersBySession(sessionId);
            // The session's speakers are turned into one string here and passed on to the
            // analytics call made at submit time.
            String speakerNamesConcatenated = Analytics.buildQueryString(speakers);
            setSubmitHandler(sessionId, title, speakerNamesConcatenated, prefs, listLayout);
            // Starts disabled unless every star row already has a rating; the rating listener
            // re-checks after each change.
            updateSubmitState(listLayout, submitButton);
        } else {
            // Locks every row. Children without a question text, such as dividers, are skipped.
            // Star rows have their bar disabled, while the comment row has its text field disabled
            // and grayed.
            for (int i = 0; i < listLayout.getChildCount(); i++) {
                View childLayout = listLayout.getChildAt(i);
                TextView questionTextView = (TextView) childLayout.findViewById(R.id.evaluation_question);
                RatingBar ratingBar = (RatingBar) childLayout.findViewById(R.id.evaluation_rating);
                if (questionTextView != null) {
                    questionTextView.setTextColor(getResources().getColor(R.color.gray));
                    questionTextView.setEnabled(false);
                } else {
                    continue;
                }
                if (ratingBar != null) {
                    ratingBar.setEnabled(false);
                } else {
                    EditText answerEditText = (EditText) childLayout.findViewById(R.id.evaluation_comment);
                    if (answerEditText != null) {
                        answerEditText.setEnabled(false);
                        answerEditText.setTextColor(getResources().getColor(R.color.gray));
                    }
                }
            }
            View parentView = (View) submitButton.getParent();
            parentView.setVisibility(View.GONE);
            submitButton.setEnabled(false);
        }
    }

    private void setSubmitHandler(final String sessionId, final String title, final String speakerNamesConcatenated, final AppPreferences prefs, final LinearLayout listLayout) {
        // The keyboard is hidden when this listener sees ENTER. The listener is attached while the
        // comment row can still be edited; after submit the rows are rebuilt read-only.
        EditText commentEditText = (EditText) listLayout.findViewById(R.id.evaluation_comment);
        if (commentEditText != null) {
            commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The event is null for plain editor actions, so only an ENTER key event hides
                    // the keyboard. Returning true consumes it; returning false leaves other
                    // actions to the default handling.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        KeyboardUtil.hideKeyboard((Activity) v.getContext());
                        return true;
                    }
                    return false;
                }
            });
        }
        // Reads the answers in row order with keys 0, 1, 2 and so on, skipping dividers. It then
        // reports them, stores them joined and rebuilds the form. For example, three star rows
        // rated 4, 5 and 3 plus the comment "Good" give keys 0 to 3 and the stored string "4",
        // separator, "5", separator, "3", separator, "Good".
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String joinedAnswers = "";
                HashMap<Integer, String> answers = new HashMap<Integer, String>();
                int currentAnswerNumber = 0;
                for (int i = 0; i < listLayout.getChildCount(); i++) {
                    View childLayout = listLayout.getChildAt(i);
                    TextView questionTextView = (TextView) childLayout.findViewById(R.id.evaluation_question);
                    RatingBar ratingBar = (RatingBar) childLayout.findViewById(R.id.evaluation_rating);
                    if (questionTextView != null) {
                        if (ratingBar != null) {
                            // The cast drops any fractional part, so 3.5 stars is saved as "3".
                            answers.put(currentAnswerNumber, String.valueOf((int) ratingBar.getRating()));
                            currentAnswerNumber++;
                        } else {
                            EditText answerEditText = (EditText) childLayout.findViewById(R.id.evaluation_comment);
                            if (answerEditText != null) {
                                answers.put(currentAnswerNumber, answerEditText.getText().toString());
                                currentAnswerNumber++;
                            }
                        }
                    }
                }
                // The question texts from the plist go to analytics together with the answers
                // keyed by position.
                List<String> questions = ConfAppPlistParser.getSessionRatingQuestions(getResources());
                Analytics.saveSessionRating("SessionDetailsActivity", sessionId, title, speakerNamesConcatenated, answers, questions);
                // The keys run from 0 without gaps, so walking 0 to size - 1 keeps the answer
                // order. The separator is added only between answers, not after the last.
                for (int i = 0; i < answers.size(); i++) {
                    joinedAnswers += answers.get(i);
                    if (i + 1 < answers.size()) {
                        joinedAnswers += LIST_SEPARATOR;
                    }
                }
                // Saved before bindEvaluation runs again, so the rebuild reads it back and shows
                // the form as submitted.
                prefs.putSessionEvaluation(view.getContext(), sessionId, joinedAnswers);
                // The popup is shown only when the preferences say no evaluation was submitted
                // locally, TimeUtil.isAfterCutoff is true and the privacy survey flag is off.
                if (prefs.isEvaluationSubmittedLocally() == false && TimeUtil.isAfterCutoff() && ! new AppPreferences(SessionDetailsActivity.this).isPrivacySurvey()) {
                    showEvaluationPopup(view);
                }
                // Rebuilding here shows the saved answers, the submitted label and the locked rows
                // at once.
                bindEvaluation(sessionId);
                KeyboardUtil.hideKeyboard((Activity) view.getContext());
            }
        });
    }

    /**
     * The OK button opens InformationActivity, while Later and cancelling dismiss the dialog. Each
     * choice and the display itself are reported to analytics.
     */
    private void showEvaluationPopup(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        String message = getString(R.string.conferenceEvalutionPopUp_message);

        builder.setMessage(message)
                .setPositiveButton(R.string.conferenceEvalutionPopUp_okButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An AlertDialog button dismisses its dialog by itself, so this handler
                        // only starts the next screen.
                        Intent startInfo = new Intent(view.getContext(), InformationActivity.class);
                        startActivity(startInfo);
                        Analytics.trackSurveyPrompt("Clicked OK");
                    }
                })
                .setNegativeButton(R.string.conferenceEvalutionPopUp_cancelButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!isFinishing()) {
                            dialog.dismiss();
                        }
                        Analytics.trackSurveyPrompt("Clicked Later");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });
        // No dialog is shown for an activity that is finishing.
        if (!isFinishing()) {
            try {
                builder.create().show();
                AppLogger.logDialogShown("SessionDetailsActivity", "", message);
                Analytics.trackSurveyPrompt("Showed popup");
            } catch (BadTokenException e) {
                AppLogger.logCaughtException("SessionDetailsActivity", e);
            }
        }
    }

    /**
     * Turns the stored string back into answers by position. split drops every trailing empty
     * answer but only one is restored. For example, answers "5", "", "" are stored as "5" followed
     * by two separators and come back as ["5", ""]; the missing third answer is then left empty.
     */
    private static ArrayList<String> splitRatings(String evaluation) {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(evaluation.split(LIST_SEPARATOR)));
        ArrayList<String> newList = new ArrayList<String>();
        for (String string : list) {
            newList.add(string);
        }
        // split() drops a trailing empty answer, so it is added back here
        if (evaluation.endsWith(LIST_SEPARATOR)) {
            newList.add("");
        }
        return newList;
    }

    /**
     * Builds one row per question id from EvaluationHelper. The comments question gets a text row
     * and every other question gets a star row. Saved answers are filled in, and a divider goes
     * between rows.
     */
    private void populateEvaluationList(boolean userHasEvaluated, final List<String> answers, final LinearLayout listLayout) {
        listLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row order here is the order answers are stored and read back.
        List<Integer> questions = EvaluationHelper.getResourceIds(getResources(),getPackageName());
        RatingBar.OnRatingBarChangeListener ratingListener = createRatingListener();
        for (Integer questionId : questions) {
            int itemLayout = R.layout.evaluation_item_stars;
            // The comments question is told apart by its string resource id, not by its position
            // in the list.
            if (questionId.equals(R.string.sessionRatingComments)) {
                itemLayout = R.layout.evaluation_item_text;
            }
            View listItem = inflater.inflate(itemLayout, null);
            TextView questionTextView = (TextView) listItem.findViewById(R.id.evaluation_question);
            questionTextView.setText(getString(questionId));
            if (userHasEvaluated) {
                // Stored answers are matched to questions by position, so this relies on the
                // stored order matching the current question list. A question without a stored
                // answer stays empty.
                int answerIndex = questions.indexOf(questionId);
                // An index past the end of the stored answers gives null, so that question is left
                // blank.
                String answerText = answerIndex < answers.size() ? answers.get(answerIndex) : null;
                if (answerText != null) {
                    if (questionId.equals(R.string.sessionRatingComments)) {
                        EditText answerEditText = (EditText) listItem.findViewById(R.id.evaluation_comment);
                        answerEditText.setText(answerText);
                    } else {
                        RatingBar ratingBar = (RatingBar)listItem.findViewById(R.id.evaluation_rating);
                        try {
                            // A stored "4" gives four stars. Text that is not a number is logged,
                            // and the row stays unrated.
                            ratingBar.setRating(Integer.valueOf(answerText));
                        } catch (NumberFormatException ex) {
                            AppLogger.logCaughtException("SessionDetailsActivity", ex);
                        }
                    }
                }
            }
            if (!questionId.equals(R.string.sessionRatingComments)) {
                RatingBar ratingBar = (RatingBar)listItem.findViewById(R.id.evaluation_rating);
                // Attached after any saved rating is set, so restoring answers does not fire
                // updateSubmitState.
                ratingBar.setOnRatingBarChangeListener(ratingListener);
            }
            listLayout.addView(listItem);
            // Compares with the last question's position, so no divider follows the final row.
            if (questions.indexOf(questionId) != questions.size() -1) {
                listLayout.addView(createDivider(listLayout.getContext()));
            }
        }
        listLayout.invalidate();
    }

    /**
     * Returns a full-width, 1-pixel-high light gray view used between speaker rows and between
     * evaluation rows.
     */
    private static View createDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return divider;
    }

    /**
     * One listener is shared by all star rows. On each change it looks up the list layout again
     * and uses the submitButton field as it is at that moment.
     */
    private RatingBar.OnRatingBarChangeListener createRatingListener() {
        return new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                updateSubmitState((LinearLayout) findViewById(R.id.sessionDetailEvaluationListLayout), submitButton);
            }
        };
    }

    /**
     * Enables the button only when every star row has a nonzero rating; comment rows and dividers
     * have no bar and are ignored. For example, ratings 4, 0 and 5 keep it disabled, and a list
     * with no star rows enables it.
     */
    private static void updateSubmitState(LinearLayout listLayout, Button submitButton) {
        boolean allFilled = true;
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            View childLayout = listLayout.getChildAt(i);
            RatingBar ratingBar = (RatingBar)childLayout.findViewById(R.id.evaluation_rating);
            if (ratingBar != null) {
                if (ratingBar.getRating() == 0) {
                    allFilled = false;
                }
            }
        }
        if (allFilled) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Hides the header and description while loading, queries the session off the main thread,
     * then fills the header, description, time, icon and favorite state from the cursor.
     */
    private class SessionLoadTask extends AsyncTask<String, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            View header = findViewById(R.id.sessionDetailHeader);
            header.setVisibility(View.GONE);
            View description = findViewById(R.id.sessionDetailDesc);
            description.setVisibility(View.GONE);
        }

        @Override
        protected Cursor doInBackground(String... arguments) {
            // The cursor comes back open and must be closed by onPostExecute or by onCancelled.
            return getDatabase().getSessionById(arguments[0]);
        }

        @Override
        protected void onCancelled(Cursor sessionCursor) {
            // onPostExecute is skipped for a cancelled task, so its cursor is closed here.
            if (sessionCursor != null) {
                sessionCursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor sessionCursor) {
            // With no session row the header and description stay hidden.
            if (sessionCursor == null) {
                return;
            }
            // When the room label has no value, the location view is hidden instead of showing
            // empty text.
            String roomLabel = ScheduleCursorAdapter.buildRoomLabel(SessionDetailsActivity.this, sessionCursor);
            TextView locationTextView = (TextView) findViewById(R.id.sessionDetailLocation);
            WebView descriptionWebView = (WebView) findViewById(R.id.sessionDetailDesc);
            TextView trackNameTextView = (TextView) findViewById(R.id.sessionDetailTrack);
            TextView titleTextView = (TextView) findViewById(R.id.sessionDetailTitle);

            if (UrlUtil.hasValue(roomLabel)) {
                locationTextView.setVisibility(View.VISIBLE);
            } else {
                locationTextView.setVisibility(View.GONE);
            }

            String sessionTypeId = sessionCursor.getString(sessionCursor.getColumnIndex("type"));
            // The session type is looked up on the main thread from the cursor's "type" column. It
            // supplies the track name and the icon below.
            ScheduleItem sessionType = getDatabase().getSessionTypeById(sessionTypeId);
            trackNameTextView.setText(sessionType.getName());
            locationTextView.setText(roomLabel);
            favoriteButton.setChecked(ConferenceDao.isFavorite(sessionCursor));
            titleTextView.setText(sessionCursor.getString(sessionCursor.getColumnIndex("name")).trim());
            DeviceUtil.loadHtmlIntoView(descriptionWebView, sessionCursor.getString(sessionCursor.getColumnIndex("details")));
            ImageView sessionIcon = (ImageView) findViewById(R.id.sessionDetailImg);
            DrawableManager.getInstance().displaySessionIcon(sessionIcon, sessionType, sessionTypeId);
            String formattedStartEndTime = TimeUtil.formatDateTime(SessionDetailsActivity.this,
                    sessionCursor.getString(sessionCursor.getColumnIndex("startDate")),
                    sessionCursor.getString(sessionCursor.getColumnIndex("endDate")));

            TextView sessionTimeTextView = (TextView) findViewById(R.id.sessionDetailTime);
            sessionTimeTextView.setText(formattedStartEndTime);
            // The time text is always set, but it is shown only when every conference's session
            // dates are finalised.
            if (!allSessionDatesFinalised()) {
                sessionTimeTextView.setVisibility(View.GONE);
            } else {
                sessionTimeTextView.setVisibility(View.VISIBLE);
            }
            favoriteButton.setVisibility(View.VISIBLE);
            // Closed after the last column read and before the header is made visible.
            sessionCursor.close();
            View header = findViewById(R.id.sessionDetailHeader);
            header.setVisibility(View.VISIBLE);
            View description = findViewById(R.id.sessionDetailDesc);
            description.setVisibility(View.VISIBLE);
        }
    }
}

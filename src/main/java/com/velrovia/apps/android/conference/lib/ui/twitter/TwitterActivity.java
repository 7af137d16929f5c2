/*
 * Opens a ConferenceDao, loads the conference through ConferenceRepository to get its Twitter
 * account, and sets up a ListView whose adapter is a TwitterTimelineAdapter wrapping an empty
 * TweetAdapter. The DAO opened in onCreate is closed in onDestroy. The action bar shows a centered
 * title and a home button that returns to the dashboard.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;

import twitter4j.TwitterFactory;

/**
 * Shows the timeline of the conference's Twitter account. The endless adapter loads every page,
 * the first one included, in the background.
 */
public class TwitterActivity extends Activity {

    private static final String TAG = "TwitterActivity";
    private ConferenceDao provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);

        // The DAO is kept in a field because onDestroy must close it; loadConference reads through
        // it.
        provider = new ConferenceDao(this);
        Conference conference = ConferenceRepository.getInstance().loadConference(provider, getResources());
        // Only one leading @ is removed: "@democonf" becomes "democonf", and "democonf" stays as
        // it is.
        String account = conference.getTwitterAccount().replaceFirst("^@", "");

        // Page 0 is "nothing loaded yet": the pending row fetches page 1 when the list first shows it.
        ListView list = (ListView) findViewById(R.id.twitter_list);
        // The account name and a new twitter4j client go to the timeline adapter; this code passes
        // the client no credentials.
        list.setAdapter(new TwitterTimelineAdapter(this, new TweetAdapter(this), 0, account,
                new TwitterFactory().getInstance()));
        // This runs once per onCreate, so each time the activity is recreated the feed view is
        // counted again.
        Analytics.trackTwitterFeedViewed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Setting only DISPLAY_SHOW_CUSTOM turns off the standard title and home icon, so the
            // centered custom layout is all that shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_title_centered);
            TextView titleView = (TextView) findViewById(R.id.actionbar_title);
            titleView.setText(R.string.twitter_title);
            ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), DashboardActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to the dashboard already in the task and
                    // finishes this activity along the way.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.trackHomeButton(TAG);
                }
            });
            // Opened from the dashboard, so home is the way back; INVISIBLE keeps the title centered.
            findViewById(R.id.actionbar_back_button).setVisibility(View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DAO opened in onCreate; the field is not reset because the activity is not
        // used after this.
        provider.close();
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
}

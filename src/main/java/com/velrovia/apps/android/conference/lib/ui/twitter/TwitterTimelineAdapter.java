/*
 * Pages through one user's timeline with twitter4j and feeds the results into a wrapped
 * ArrayAdapter of Session objects. cacheInBackground fetches the next page into the shared tweets
 * list, and onDataLoaded copies that list's unseen entries into the wrapped adapter. seenIds,
 * seeded from the adapter's initial items, skips ids already shown. A short page or a failed
 * request reports that no more items remain.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class TwitterTimelineAdapter extends EndlessAdapter {

    private static final String TAG = TwitterTimelineAdapter.class.getSimpleName();

    private final Context context;
    private final List<Session> tweets = new ArrayList<Session>();
        /**
         * Holds the id of every Session already in the wrapped adapter, so a status returned on
         * two pages is added only once.
         */
        private final Set<Long> seenIds = new HashSet<Long>();
    private final String username;
    /**
     * Last page already loaded. cacheInBackground increments it before fetching, so passing 1
     * makes the first background load request page 2.
     */
    private int page = 1;
    private final Twitter twitter;

    public TwitterTimelineAdapter(final Context context, final ArrayAdapter<Session> wrapped, final int page,
                                  final String username, final Twitter twitter) {
        super(wrapped);
        this.context = context;
        this.page = page;
        this.username = username;
        this.twitter = twitter;
        // Seeding from the existing items stops a first fetched page that overlaps the initial
        // list from repeating those entries.
        for (int i = 0; i < wrapped.getCount(); i++) {
          seenIds.add(wrapped.getItem(i).getId());
        }
        
    }

    @Override
    protected synchronized boolean cacheInBackground() {
        boolean hasMoreItems = false;
        tweets.clear();
        List<Session> fetchedTweets = fetchTimeline(++page);
        tweets.addAll(fetchedTweets);
        // 15 matches the page size requested in fetchTimeline. A full page of 15 means more may
        // follow, while 14 items, or the empty list returned on error, ends loading.
        if (fetchedTweets.size() >= 15) {
            hasMoreItems = true;
        }
        return hasMoreItems;
    }

    @Override
    protected void onDataLoaded() {
        if (!tweets.isEmpty()) {
            // Simple algorithm for checking for duplicates - can be improved.
                final ArrayAdapter sessionAdapter = (ArrayAdapter) getWrappedAdapter();
                for (Session session : tweets) {
                    if (!seenIds.contains(session.getId())) {
                        seenIds.add(session.getId());
                        sessionAdapter.add(session);
                    }
                }
        }
    }

    @Override
    protected View createPendingView(final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, with its root forced visible, so the loading row shows while
        // the next page is fetched.
        final View v = inflater.inflate(R.layout.tweet_end_item, null);
        v.findViewById(R.id.tweet_end_item_root).setVisibility(View.VISIBLE);
        return v;
    }

    public List<Session> fetchTimeline(final int page) {
        ResponseList<Status> timeline;
        final Paging paging = new Paging(page, 15);
        final List<Session> sessions = new ArrayList<Session>();
        try {
            // Each status becomes a Session. Id, creation time and text fill id, start date and
            // name, and the author's display name, screen name and profile image URL go into
            // description, handle and room name.
            timeline = twitter.getUserTimeline(username, paging);
            for (final Status tweet : timeline) {
                Session session = new Session();
                session.setId(tweet.getId());
                session.setStartDate(tweet.getCreatedAt());
                session.setName(tweet.getText());
                session.setDescription(tweet.getUser()
                        .getName());
                session.setTwitterHandle(tweet.getUser()
                        .getScreenName());
                session.setRoomName(tweet.getUser()
                        .getProfileImageURL());
                sessions.add(session);
            }
        } catch (TwitterException e) {
            AppLogger.logExceptionMessage(TAG, e);
        }
        return sessions;
    }

    public TweetAdapter getOwner() {
        // The cast requires the wrapped adapter passed to the constructor to be a TweetAdapter.
        return (TweetAdapter) getWrappedAdapter();
    }
}

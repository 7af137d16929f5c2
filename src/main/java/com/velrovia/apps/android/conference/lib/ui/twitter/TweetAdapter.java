/*
 * Fills tweet_item rows from tweets held in Session objects, reading text, author, handle, time
 * and avatar URL from the Session's fields. TwitterActivity passes an instance, still empty, to
 * TwitterTimelineAdapter.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;

/**
 * One row per tweet. The tweet is carried in a Session: name is the text, description the
 * author, room name the profile image URL.
 */
public class TweetAdapter extends ArrayAdapter<Session> {

    public TweetAdapter(final Context context) {
        // The layout id given to ArrayAdapter is not used for drawing, because getView inflates
        // its rows itself.
        super(context, R.layout.tweet_item);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        // A recycled row has all five of its views set again, so nothing from an earlier tweet is
        // left on screen.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.tweet_item, parent, false);
        }
        // The time shown is the Session's formatted start time.
        final Session tweet = getItem(position);
        ((TextView) row.findViewById(R.id.tweet_text)).setText(tweet.getName());
        ((TextView) row.findViewById(R.id.tweet_author)).setText(tweet.getDescription());
        // Session.setTwitterHandle already put the "@" in front.
        ((TextView) row.findViewById(R.id.tweet_handle)).setText(tweet.getTwitterHandle());
        ((TextView) row.findViewById(R.id.tweet_time)).setText(tweet.getFormattedStartTime(getContext().getResources()));
        // The avatar URL is read from the room name field and loaded through the speaker image
        // path.
        DrawableManager.getInstance().displaySpeakerImage(tweet.getRoomName(),
                (ImageView) row.findViewById(R.id.tweet_avatar));
        return row;
    }
}

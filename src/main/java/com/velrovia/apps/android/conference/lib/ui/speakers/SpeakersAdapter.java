/*
 * Feeds a speaker cursor to a sticky-header list, with one row per speaker grouped under the first
 * letter of the last name. An AlphabetIndexer on the lastName column, over the Alphabet letters,
 * answers section queries and is re-pointed whenever the cursor changes. Rows keep their child
 * views in a SpeakerViewHolder tag created by newView. bindView also stores the speaker's id under
 * R.id.TAG_SPEAKERID for the activity's click handler.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.text.Alphabet;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SpeakersAdapter extends CursorAdapter implements SectionIndexer, StickyListHeadersAdapter {

	private static final String TAG_LOG = SpeakersAdapter.class.getSimpleName();
	private AlphabetIndexer indexer;
	/**
	 * The cursor passed at construction; its lastName column index is reused for header lookups on
	 * later cursors.
	 */
	private Cursor initialCursor;
	private LayoutInflater inflater;

	public SpeakersAdapter(Context context, Cursor cursor) {
		// false turns off auto-requery, so fresh data arrives only through changeCursor.
		super(context, cursor, false);
		this.initialCursor = cursor;
		this.indexer = new AlphabetIndexer(cursor, cursor
				.getColumnIndex("lastName"), Alphabet.ALPHABET);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SpeakerViewHolder holder = (SpeakerViewHolder) view.getTag();
		Speaker speaker = ConferenceDao.toSpeaker(cursor);
		view.setTag(R.id.TAG_SPEAKERID, speaker.getUniqueId());
		holder.nameView.setText(speaker.getFullName());
		holder.companyView.setText(speaker.getCompany());

		DrawableManager.getInstance().displaySpeakerImage(speaker.getImageUrl(), holder.avatar);
	}

	@Override
	public long getHeaderId(int position) {
		// Get the current alphabetical letter
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		// Rows whose last names share a first character share a header id; "Smith" and "Stone"
		// both give 'S', which is 83.
		return cursor.getString(initialCursor.getColumnIndex("lastName")).charAt(0);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// The indexer is skipped when it has not been built yet.
		if (indexer != null) {
			indexer.setCursor(cursor);
		}

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.item_drawer_list_header, parent, false);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_drawer_list_header_textview);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String headerText = String.valueOf(cursor.getString(
				initialCursor.getColumnIndex("lastName")).charAt(0));
		holder.titleView.setText(headerText);

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		try {
			// A position outside the indexer's cursor is logged and mapped to the first section
			// instead of throwing.
			return indexer.getSectionForPosition(position);
		} catch (CursorIndexOutOfBoundsException e) {
			AppLogger.logCaughtException(TAG_LOG, e);
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Binds by position itself: it reuses the given view or makes one with newView, moves the
		// shared cursor to the position, then binds.
		if (view == null) {
			view = newView(parent.getContext(), getCursor(), parent);
		}
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		bindView(view, parent.getContext(), cursor);
		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.speaker_item, null, true);
		SpeakerViewHolder holder = new SpeakerViewHolder();
		holder.nameView = (TextView) view.findViewById(R.id.sessionSpeakerName);
		holder.companyView = (TextView) view
				.findViewById(R.id.sessionSpeakerCompany);
		holder.avatar = (ImageView) view.findViewById(R.id.sessionSpeakerImg);
		// bindView reads this holder back, so every view it binds must come from newView.
		view.setTag(holder);
		return view;
	}

	static class SpeakerViewHolder {
		TextView nameView;
		TextView companyView;
		ImageView avatar;
	}

	static class HeaderViewHolder {
		TextView titleView;
	}
}

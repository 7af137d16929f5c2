/*
 * Binds schedule rows from a session cursor to the schedule_item layout and adds time-range
 * headers above the first row of each time slot. rebuildHeaders walks the whole cursor and
 * records, in a position-keyed map, the formatted start/end range at the first position where each
 * distinct range appears; it has to run after the cursor changes and before rows are drawn.
 * getView then shows or hides the header for its position and hands the row to bindView, which
 * fills title, room, area color, favorite state, language icon, speakers and session type from the
 * cursor and the ConferenceDao. Break sessions get a reduced, whole-row-clickable layout.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.ScheduleItem;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The {@link CursorAdapter} implementation used for the schedule listing
 * screen.
 */
public class ScheduleCursorAdapter extends CursorAdapter {

	/**
	 * Queried on each row bind for the session's speakers and its session type.
	 */
	private final ConferenceDao repository;

	/**
	 * Attached to every favorite toggle after its state is set; null until setCheckedListener is
	 * called, which leaves toggles without a listener.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	public ScheduleCursorAdapter(final ConferenceDao repository, Context context, Cursor cursor) {
		// autoRequery is false, so the adapter does not requery the cursor on content changes by
		// itself.
		super(context, cursor, false);

		this.repository = repository;
	}

	private String getHeader(int position) {
		return this.headers.get(position);
	}

	/**
	 * Construct the room label for the associated session cursor row
	 */
	public static String buildRoomLabel(Context context, Cursor cursor) {
		// Reads the row the cursor currently points at; the query must include the areaName,
		// roomName and roomFloor columns.
		String areaName = cursor.getString(cursor.getColumnIndex("areaName"));
		String roomName = cursor.getString(cursor.getColumnIndex("roomName"));
		String floor = cursor.getString(cursor.getColumnIndex("roomFloor"));

		// The floor is appended before the emptiness check, so room 101 on floor 2 becomes 101
		// (2).
		if (UrlUtil.hasValue(floor)) {
			roomName += " (" + floor + ")";
		}
		if (!UrlUtil.hasValue(roomName)) {
			return "";
		}

		// With an area the label becomes, for example, Hall A: 101 (2); without one, the room is
		// placed into the sessionDetail_formatString_room resource pattern.
		if (UrlUtil.hasValue(areaName)) {
			roomName = String.format("%s: %s", areaName, roomName);
		} else {
			roomName = String.format(context.getString(R.string.sessionDetail_formatString_room), roomName);
		}

		return roomName;
	}

	/**
	 * Maps adapter positions to the header text shown above that row; a position with no entry
	 * gets no header.
	 */
	private TreeMap<Integer, String> headers = new TreeMap<Integer, String>();

	private void putHeader(int position, String header) {
		this.headers.put(position, header);
	}

	/**
	 * A header text not yet in the map is accepted anywhere; one already there is accepted only at
	 * the position that holds it. In one rebuild, rows 0 and 1 with range A and row 2 with range B
	 * give {0: A, 2: B}, and a later row with range A again gets no header.
	 */
	private boolean shouldShowHeader(int position, String header) {
		if (headers.containsValue(header)) {
			return headers.get(position) != null && headers.get(position).equals(header);
		}
		return true;
	}

	private boolean hasHeader(int position) {
		return this.headers.get(position) != null;
	}

	private static void updateRowState(ViewHolder holder, boolean isBreak) {
		if (isBreak) {
			// It is a break session, so make sure we aren't showing certain details
			holder.favButton.setVisibility(View.INVISIBLE);
			holder.speakerLayout.setVisibility(View.GONE);
		} else {
			// Not a break session, so show details
			holder.favButton.setVisibility(View.VISIBLE);
			holder.speakerLayout.setVisibility(View.VISIBLE);
		}

		// Enable or disable whole row focus
		RelativeLayout row = (RelativeLayout) holder.favButton.getParent().getParent();
		row.setEnabled(!isBreak);
		// Break titles may wrap to several lines; normal session titles stay on one.
		holder.titleText.setSingleLine(!isBreak);

		// The whole list item is a button when the session is a break
		row.setClickable(isBreak);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was attached in newView; the session id goes under its own tag key so the
		// holder tag is not replaced.
		final ViewHolder holder = (ViewHolder) view.getTag();

		String id = cursor.getString(cursor.getColumnIndex("uniqueId"));
		view.setTag(R.id.TAG_SESSIONID, id);

		// Set title for the schedule item
		String title = cursor.getString(cursor.getColumnIndex("name"));
		// The name column must be non-null, since it is trimmed before display.
		holder.titleText.setText(title.trim());

		holder.roomText.setText(buildRoomLabel(context, cursor));
		String color = cursor.getString(cursor.getColumnIndex("areaColor"));
		// Reset to gray on every bind because rows are reused; an absent or unparsable area color
		// then leaves gray rather than a previous row's color.
		holder.roomText.setTextColor(context.getResources().getColor(R.color.gray));

		if (UrlUtil.hasValue(color)) {
			try {
				holder.roomText.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				AppLogger.logTrace("ScheduleListAdapter", "Invalid area colour found!");
			}
		}

		// Set favorite; the listener is set again afterwards, so a reused row's listener does not
		// hear this change under the previous session's tag.
		holder.favButton.setOnCheckedChangeListener(null);
		holder.favButton.setChecked(ConferenceDao.isFavorite(cursor));
		// The session id on the toggle lets a shared listener tell which session the toggle
		// belongs to.
		holder.favButton.setTag(id);
		holder.favButton.setOnCheckedChangeListener(this.checkedChangeListener);

		// Set language icon
		String language = cursor.getString(cursor.getColumnIndex("language"));
		// Cleared first so a reused row shows no icon when the language is missing or has no
		// mapped icon.
		holder.languageImage.setImageDrawable(null);
		if (language != null) {
			String icon = ConfAppPlistParser.getLanguageIcon(context.getResources(), language);
			if (icon != null) {
				// Resolves the icon name to a drawable id at run time; getIdentifier returns 0 for
				// an unknown name.
				int resourceId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
				holder.languageImage.setImageResource(resourceId);
			}
		}

		// Set speakers
		ArrayList<String> speakers = new ArrayList<String>();
		// One DAO lookup per bound row; names are joined with comma and space, so two speakers
		// give A, B and none give an empty line.
		for (Speaker speaker : this.repository.getSpeakersBySession(id)) {
			speakers.add(speaker.getFullName());
		}
		holder.speakerText.setText(TextUtils.join(", ", speakers));

		String sessionType = cursor.getString(cursor.getColumnIndex("type"));

		// The session type icon
		ScheduleItem type = this.repository.getSessionTypeById(sessionType);
		DrawableManager.getInstance().displaySessionIcon(holder.sessionImage, type, sessionType);

		// A type the DAO does not know is treated as a normal session.
		updateRowState(holder, type != null && type.isBreak());
	}

	/**
	 * Clear the internal mapping of the rows to group times.
	 */
	public void clearHeaders() {
		if (this.headers == null) {
			this.headers = new TreeMap<Integer, String>();
		} else {
			this.headers.clear();
		}
	}

	/**
	 * Rebuild the internal mapping of the rows to group times. This method
	 * should be called if the cursor is changed for the adapter.
	 */
	public void rebuildHeaders() {
		if (this.headers == null) {
			this.headers = new TreeMap<Integer, String>();
		} else {
			this.headers.clear();
		}

		// Needs a non-null cursor with startDate and endDate columns; leaves the cursor after the
		// last row, and getView repositions it before each bind.
		getCursor().moveToFirst();
		while (!getCursor().isAfterLast()) {
			int pos = getCursor().getPosition();
			String header = TimeUtil.formatTimeRange(getCursor().getString(getCursor().getColumnIndex("startDate")), getCursor().getString(getCursor().getColumnIndex("endDate")));

			if (shouldShowHeader(pos, header)) {
				putHeader(pos, header);
			}
			getCursor().moveToNext();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			// Overrides CursorAdapter's own getView to add the header; rows not recycled come from
			// newView.
			v = newView(parent.getContext(), getCursor(), parent);
		}
		// bindView reads whichever row the cursor is on, so the cursor must be moved to this
		// position first.
		getCursor().moveToPosition(position);
		ViewHolder holder = (ViewHolder) v.getTag();

		// Header visibility is set on every call, so a reused view that showed a header hides it
		// at a position without one.
		if (hasHeader(position)) {
			holder.timeRow.setText(getHeader(position));
			holder.timeRow.setVisibility(View.VISIBLE);
			holder.timeDivider.setVisibility(View.VISIBLE);
		} else {
			holder.timeRow.setVisibility(View.GONE);
			holder.timeDivider.setVisibility(View.GONE);
		}

		bindView(v, parent.getContext(), getCursor());

		return v;
	}

	/**
	 * Assign the checked listener implementation used for the checked rows.
	 */
	public void setCheckedListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
		this.checkedChangeListener = checkedChangeListener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the attach flag has no effect and the root's XML layout params are not
		// applied.
		View v = inflater.inflate(R.layout.schedule_item, null, true);

		ViewHolder holder = new ViewHolder();
		holder.titleText = (TextView) v.findViewById(R.id.scheduleItemSessionTitle);
		holder.timeRow = (TextView) v.findViewById(R.id.scheduleItemTimeRow);
		holder.favButton = (ToggleButton) v.findViewById(R.id.scheduleItemFav);
		holder.sessionImage = (ImageView) v.findViewById(R.id.scheduleItemSessionImg);
		holder.timeDivider = v.findViewById(R.id.scheduleItemTimeDivider);
		holder.roomText = (TextView) v.findViewById(R.id.row2text);
		holder.speakerLayout = (LinearLayout) v.findViewById(R.id.scheduleItemSpeakerLayout);
		holder.languageImage = (ImageView) v.findViewById(R.id.scheduleItemLanguageImg);
		holder.speakerText = (TextView) v.findViewById(R.id.row1text);
		// Child views are looked up once per inflated row and cached in the tag for every later
		// bind.
		v.setTag(holder);

		return v;
	}

	protected static class ViewHolder {
		protected TextView timeRow;
		protected View timeDivider;
		protected ToggleButton favButton;
		protected ImageView sessionImage;
		protected TextView titleText;
		protected TextView roomText;
		protected LinearLayout speakerLayout;
		protected ImageView languageImage;
		protected TextView speakerText;
	}
}

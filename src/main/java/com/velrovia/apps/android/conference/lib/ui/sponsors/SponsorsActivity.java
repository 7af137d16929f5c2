/*
 * Reads sponsor rows from ConferenceDao as string maps, adds each row's sponsor type name, sorts
 * the rows by type order and hands them to a sticky-header list whose headers show those names.
 * The adapter and the click listener share one list object, so a position means the same row in
 * both, and the sort must finish before setAdapter. The DAO is opened lazily through getDatabase
 * and closed in onDestroy. The action bar's buttons lead home to the dashboard or back.
 */
package com.velrovia.apps.android.conference.lib.ui.sponsors;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.logging.Analytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the sponsors under sticky headers with their sponsor type's name, the types ordered by
 * their orderNr. A sponsor with two types is listed under both. Tapping a row opens its
 * url_target, if it has one.
 */
public class SponsorsActivity extends Activity {

	private static final String TAG = "SponsorsActivity";

	private ConferenceDao database;

	/** Created on first use and closed in onDestroy. */
	private ConferenceDao getDatabase() {
		// Opening lazily lets every query in onCreate share one DAO.
		if (database == null) {
			database = new ConferenceDao(this);
		}
		return database;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sponsors);

		// Each row is a mutable map keyed by column names such as sponsorTypeId, name, imageUrl
		// and url_target; the loop below adds sponsorTypeName to each map in place.
		final List<Map<String, String>> sponsors = getDatabase().getSponsorsWithTypes();
		// Each type's name and order are queried once. Ties in the order keep one type's
		// sponsors together by also comparing the type id.
		final Map<String, Integer> orders = new HashMap<String, Integer>();
		final Map<String, String> names = new HashMap<String, String>();
		for (Map<String, String> sponsor : sponsors) {
			String typeId = sponsor.get("sponsorTypeId");
			// The containsKey test on orders also decides for names, so both maps always hold the
			// same keys. With three sponsors of type A and two of type B, only two pairs of type
			// queries run.
			if (!orders.containsKey(typeId)) {
				orders.put(typeId, getDatabase().getSponsorTypeOrder(typeId));
				names.put(typeId, getDatabase().getSponsorTypeName(typeId));
			}
			sponsor.put("sponsorTypeName", names.get(typeId));
		}
		Collections.sort(sponsors, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				String lhsType = lhs.get("sponsorTypeId");
				String rhsType = rhs.get("sponsorTypeId");
				// A type with orderNr 1 sorts before one with orderNr 2. Two types that both have
				// orderNr 3 fall back to comparing their id strings, so "gold" comes before
				// "silver" and neither type's rows are interleaved.
				int result = orders.get(lhsType).compareTo(orders.get(rhsType));
				return result != 0 ? result : lhsType.compareTo(rhsType);
			}
		});

		StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.sponsorlist);
		// The adapter holds the same sorted list, not a copy, so getHeaderId sees one unbroken run
		// per type id.
		list.setAdapter(new SponsorsAdapter(sponsors));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the sorted list, the same list the adapter shows. A sponsor
				// without a usable url_target does nothing when tapped.
				String url = sponsors.get(position).get("url_target");
				if (UrlUtil.hasValue(url)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Setting only DISPLAY_SHOW_CUSTOM clears the standard title and home icon, so only
			// the inflated custom layout shows.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_title_centered);
			// The activity's findViewById reaches the custom title because setCustomView has just
			// attached it to the window.
			TextView titleView = (TextView) findViewById(R.id.actionbar_title);
			titleView.setText(R.string.sponsors_title);
			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), DashboardActivity.class);
					// CLEAR_TOP with SINGLE_TOP goes back to the dashboard already in the task and
					// removes the activities above it, this one included, instead of stacking a
					// new dashboard.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					Analytics.trackHomeButton(TAG);
				}
			});
			ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			// Without an action bar the method returns false and the custom bar is never built.
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an activity that never called getDatabase. Clearing the field
		// after close means a later getDatabase call opens a new DAO instead of handing out the
		// closed one.
		if (database != null) {
			database.close();
			database = null;
		}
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

	/** One header per run of equal sponsorTypeId (its hash is the header id), so sort first. */
	private class SponsorsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private final List<Map<String, String>> sponsors;
		private final LayoutInflater inflater = LayoutInflater.from(SponsorsActivity.this);

		SponsorsAdapter(List<Map<String, String>> sponsors) {
			this.sponsors = sponsors;
		}

		@Override
		public int getCount() {
			return sponsors.size();
		}

		@Override
		public Object getItem(int position) {
			return sponsors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public long getHeaderId(int position) {
			// Equal type ids give equal hashes, so each sorted run of one type shares one header,
			// and the header id changes only where the type id changes.
			return sponsors.get(position).get("sponsorTypeId").hashCode();
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_drawer_list_header, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.item_drawer_list_header_textview);
			// The text is the sponsorTypeName that onCreate put into each row. Header views are
			// recycled through convertView just as rows are.
			title.setText(sponsors.get(position).get("sponsorTypeName"));
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sponsor_item, parent, false);
			}
			Map<String, String> sponsor = sponsors.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.sponsorItemName);
			name.setText(sponsor.get("name"));
			ImageView image = (ImageView) convertView.findViewById(R.id.sponsorItemImg);
			// A recycled row gets the current sponsor's imageUrl on every bind, so DrawableManager
			// is told the right image each time the row is reused.
			DrawableManager.getInstance().displayImage(sponsor.get("imageUrl"), image);
			return convertView;
		}
	}
}

/*
 * Feeds drawer filter items to a sticky-header list. Each row shows the item's label, and
 * titleResId serves both as header id and as the string resource for the header text. Consecutive
 * items with the same titleResId therefore share one header. Row and header views are recycled
 * through holders kept in the view tag. The static comparators put each group's "all" entry, and
 * for conferences the main one, at a fixed end of the group.
 */
package com.velrovia.apps.android.conference.lib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;

import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DrawerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Kept as given rather than copied, so later changes to the list appear after
     * notifyDataSetChanged.
     */
    private final List<DrawerItem> items;
    private LayoutInflater inflater;

    public DrawerListAdapter(Context context, List<DrawerItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * mainConferenceId sorts first and "conference_filter_all" sorts last. Every other pair compares
     * equal, so a stable sort keeps their original order.
     */
    public static Comparator<DrawerItem> conferenceFilterComparator(String mainConferenceId) {
        return new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                if (lhs.filterValue.equals(mainConferenceId)) {
                    return -1;
                } else if (lhs.filterValue.equals("conference_filter_all")) {
                    return 1;
                } else if (rhs.filterValue.equals(mainConferenceId)) {
                    return 1;
                } else if (rhs.filterValue.equals("conference_filter_all")) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * The "all" language item sorts first. The rest are ordered by filterValue, ignoring case, so
     * "de" comes before "EN".
     */
    public static Comparator<DrawerItem> languageFilterComparator() {
        return new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                if (lhs.filterValue.equals("all")) {
                    return -1;
                } else if (rhs.filterValue.equals("all")) {
                    return 1;
                } else {
                    return lhs.filterValue.toLowerCase().compareTo(rhs.filterValue.toLowerCase());
                }
            }
        };
    }

    /**
     * "track_filter_all" sorts first; the rest sort by label, ignoring case, so "android" comes
     * before "Cloud".
     */
    public static Comparator<DrawerItem> trackFilterComparator() {
        return new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                if (lhs.filterValue.equals("track_filter_all")) {
                    return -1;
                } else if (rhs.filterValue.equals("track_filter_all")) {
                    return 1;
                } else {
                    return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
                }
            }
        };
    }

    /**
     * The string resource id doubles as the header id, so separate groups need distinct titleResId
     * values.
     */
    @Override
    public long getHeaderId(int position) {
        return items.get(position).titleResId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // A fresh view is inflated and its TextView is stored in a holder in the tag. A recycled
        // view hands back that holder, which skips the findViewById lookup.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.item_drawer_list_header, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.item_drawer_list_header_textview);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.textView.setText(inflater.getContext().getString(items.get(position).titleResId));

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The position doubles as the id, so ids shift whenever the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Same holder pattern as getHeaderView, using the row layout; the text comes from
     * DrawerItem.toString, which returns the label.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = inflater.inflate(R.layout.item_drawer_list, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.item_drawer_list_textview);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.textView.setText(items.get(position).toString());
        return convertView;
    }

    /**
     * Inner holder classes, each keeping the TextView found once at inflation.
     */
    class HeaderViewHolder {
        TextView textView;
    }

    class ItemViewHolder {
        TextView textView;
    }

    /**
     * One drawer entry: the comparators match on filterValue, the row shows label, and titleResId
     * picks the header group.
     */
    public static class DrawerItem {

        public String filterValue;
        public String label;
        public boolean isLanguageFilter;
        public boolean isTrackFilter;
        /**
         * Private, yet read by the enclosing adapter, which Java allows for nested classes.
         */
        private int titleResId;

        public DrawerItem(int titleResId, String filterValue, String label, boolean isLanguageFilter, boolean isTrackFilter) {
            this.titleResId = titleResId;
            this.filterValue = filterValue;
            this.label = label;
            this.isLanguageFilter = isLanguageFilter;
            this.isTrackFilter = isTrackFilter;
        }

        @Override
        public String toString() {
            return label;
        }

    }

}

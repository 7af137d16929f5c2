package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds a pending row at the end while more data may come. Showing that
 * row runs cacheInBackground off the UI thread and then onDataLoaded on it; once
 * cacheInBackground returns false the pending row goes away for good.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private View pendingView;
    private AppendTask task;
    private boolean keepOnAppending = true;

    public EndlessAdapter(final ListAdapter wrapped) {
        this.wrapped = wrapped;
        // Changes of the wrapped adapter reach the list through this one.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Runs on a background thread. Returns true when more data may follow.
     */
    protected abstract boolean cacheInBackground();

    /**
     * Runs on the UI thread after each cacheInBackground, to hand its data to the wrapped adapter.
     */
    protected abstract void onDataLoaded();

    protected abstract View createPendingView(ViewGroup parent);

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPendingRow(final int position) {
        return position == wrapped.getCount();
    }

    @Override
    public Object getItem(final int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
        // The pending row is never recycled into a wrapped row, nor the other way round.
        return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        if (!isPendingRow(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = createPendingView(parent);
        }
        // The row may be drawn again while a load runs; only one load runs at a time.
        if (task == null) {
            task = new AppendTask();
            task.execute();
        }
        return pendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            return cacheInBackground();
        }

        @Override
        protected void onPostExecute(final Boolean hasMore) {
            keepOnAppending = hasMore;
            onDataLoaded();
            task = null;
            notifyDataSetChanged();
        }
    }
}

package com.velrovia.apps.android.conference.lib.db.cursor;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Keeps the last cursor passed to deliverResult so it can be redelivered in onStartLoading and closed in onReset or when a newer
 * cursor replaces it.
 */
public abstract class CursorLoader extends AsyncTaskLoader<Cursor> {

  private Cursor cursor;

  public CursorLoader(Context context) {
    super(context);
  }

  @Override public void deliverResult(Cursor data) {
    if (isReset()) {
      // The Loader has been reset; ignore the result and invalidate the data.
      if (data != null) {
        data.close();
      }
      return;
    }

    // Hold a reference to the old cursor in case we need to close it.
    Cursor oldCursor = this.cursor;
    this.cursor = data;

    if (isStarted()) {
      // Loader is currently started, deliver results.
      super.deliverResult(data);
    }

    // Close the old cursor.
    if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
      oldCursor.close();
    }
  }

  @Override public void onCanceled(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
  }

  @Override protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();

    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
    // Cleared so a later onStartLoading does not redeliver a closed cursor.
    this.cursor = null;
  }

  @Override protected void onStartLoading() {
    if (cursor != null) {
      deliverResult(cursor);
    }
    if (takeContentChanged() || cursor == null) {
      forceLoad();
    }
  }

  @Override protected void onStopLoading() {
    cancelLoad();
  }

}

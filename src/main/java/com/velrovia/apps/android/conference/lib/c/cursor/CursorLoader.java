package com.velrovia.apps.android.conference.lib.c.cursor;

import android.content.Context;
import android.database.Cursor;

/**
 * Keeps the last cursor passed to f so it can be redelivered in r and closed in q or when a newer
 * cursor replaces it.
 */
public abstract class CursorLoader extends b.l.b.a_2<Cursor> {

  private Cursor cursor;

  public CursorLoader(Context context) {
    super(context);
  }

  @Override public void f(Cursor data) {
    if (k()) {
      // The Loader has been reset; ignore the result and invalidate the data.
      if (data != null) {
        data.close();
      }
      return;
    }

    // Hold a reference to the old cursor in case we need to close it.
    Cursor oldCursor = this.cursor;
    this.cursor = data;

    if (l()) {
      // Loader is currently started, deliver results.
      super.f(data);
    }

    // Close the old cursor.
    if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
      oldCursor.close();
    }
  }

  @Override public void F(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
  }

  @Override protected void q() {
    super.q();

    // Ensure the loader is stopped
    s();

    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
    // Cleared so a later r does not redeliver a closed cursor.
    this.cursor = null;
  }

  @Override protected void r() {
    if (cursor != null) {
      f(cursor);
    }
    if (y() || cursor == null) {
      h();
    }
  }

  @Override protected void s() {
    b();
  }

}

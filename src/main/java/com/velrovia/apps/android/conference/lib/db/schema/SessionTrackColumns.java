/*
 * Column names for rows that pair a session id with a track id.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface SessionTrackColumns {

  String[] columns = new String[] { "_id", "sessionId", "trackId" };
}

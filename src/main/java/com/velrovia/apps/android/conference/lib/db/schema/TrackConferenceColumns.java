/*
 * Column names for rows that pair a track id with a conference id.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface TrackConferenceColumns {

  String[] columns = new String[] { "_id", "trackId", "conferenceId" };
}

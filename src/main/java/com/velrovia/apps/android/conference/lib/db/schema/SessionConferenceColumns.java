/*
 * Column names for rows that pair a session id with a conference id.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface SessionConferenceColumns {

  String[] columns = new String[] { "_id", "sessionId", "conferenceId" };
}

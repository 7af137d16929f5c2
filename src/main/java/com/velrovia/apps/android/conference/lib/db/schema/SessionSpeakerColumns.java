/*
 * Column names for rows that pair a session id with a speaker id.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface SessionSpeakerColumns {

  String[] columns = new String[] { "_id", "sessionId", "speakerId" };
}

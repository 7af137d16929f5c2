/*
 * Column names for rows that pair a speaker id with a conference id.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface SpeakerConferenceColumns {

  String[] columns = new String[] { "_id", "speakerId", "conferenceId" };
}

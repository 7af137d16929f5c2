/*
 * Column names for speaker rows: the id, uniqueId, name parts, company, details and image URL.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface SpeakerColumns {

  String[] columns = new String[] { "_id", "uniqueId", "firstName", "lastName", "company", "details", "imageUrl" };
}

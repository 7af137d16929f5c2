/*
 * Holds the fourteen column names for session rows, from "_id" through the "favorite" flag.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public interface SessionColumns {

  String[] columns = new String[] { "_id", "uniqueId", "name", "startDate", "endDate", "type", "details", "roomName", "roomFloor", "areaName", "areaColor", "url", "language", "favorite" };
}

/*
 * Holds the SQL that creates and drops the sponsor table, along with its seven column names in
 * table order; only uniqueId is required, and the link title and target are kept in separate
 * columns.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public class SponsorTable {

  public static String createTable = "create table sponsor( _id integer primary key autoincrement, uniqueId text not null, name text, details text, imageUrl text, url_title text, url_target text );";

  public static String dropTable = "DROP TABLE IF EXISTS sponsor";

  public static final String[] columns = new String[] { "_id", "uniqueId", "name", "details", "imageUrl", "url_title", "url_target" };

}

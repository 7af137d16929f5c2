/*
 * Creates and drops the sponsorTypes table; orderNr is required text, so SQLite orders it as
 * strings, putting "10" before "2".
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public class SponsorTypesTable {

  public static String createTable = "create table sponsorTypes( _id integer primary key autoincrement, uniqueId text not null, name text not null, orderNr text not null );";

  public static String dropTable = "DROP TABLE IF EXISTS sponsorTypes";

}

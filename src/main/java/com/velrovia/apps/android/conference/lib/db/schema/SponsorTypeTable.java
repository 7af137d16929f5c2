/*
 * Creates and drops the sponsorType table, whose rows pair a sponsorId with a sponsorTypeId, both
 * required text, and lists its three columns.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public class SponsorTypeTable {

  public static String createTable = "create table sponsorType( _id integer primary key autoincrement, sponsorId text not null, sponsorTypeId text not null );";

  public static String dropTable = "DROP TABLE IF EXISTS sponsorType";

  public static final String[] columns = new String[] { "_id", "sponsorId", "sponsorTypeId" };

}

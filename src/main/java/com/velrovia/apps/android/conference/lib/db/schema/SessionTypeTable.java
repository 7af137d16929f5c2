/*
 * Holds the SQL that creates and drops the sessionType table, along with its four column names in
 * table order; uniqueId and name are required, while imageUrl may be null.
 */
package com.velrovia.apps.android.conference.lib.db.schema;

public class SessionTypeTable {

  public static String createTable = "create table sessionType( _id integer primary key autoincrement, uniqueId text not null, name text not null, imageUrl text );";

  public static String dropTable = "DROP TABLE IF EXISTS sessionType";

  public static final String[] columns = new String[] { "_id", "uniqueId", "name", "imageUrl" };

}

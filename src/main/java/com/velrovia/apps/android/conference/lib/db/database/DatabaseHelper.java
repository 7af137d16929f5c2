/*
 * Creates the local SQLite schema for conference, session, speaker, track and sponsor data, and
 * rebuilds it when the schema version changes. SQLiteOpenHelper calls onCreate when no database
 * exists yet, and onUpgrade when the stored version is below 9. onCreate runs createStatements in
 * order. onUpgrade first runs dropStatements, then resets the app's stored load state through
 * AppPreferences, then calls onCreate, so the upgraded schema matches a fresh install. Link tables
 * such as sessionspeaker join rows by text ids rather than foreign keys.
 */
package com.velrovia.apps.android.conference.lib.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.schema.SessionTypeTable;
import com.velrovia.apps.android.conference.lib.db.schema.SponsorTable;
import com.velrovia.apps.android.conference.lib.db.schema.SponsorTypeTable;
import com.velrovia.apps.android.conference.lib.db.schema.SponsorTypesTable;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;

public class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Names follow the same order as createStatements, one per table.
   */
  public static String[] tableNames = new String[] {
                                        "sponsor",
                                        "sponsorType", "sponsorTypes",
                                        "conference",
                                        "session", "sessionType",
                                        "speaker", "speakerconference",
                                        "track", "trackconference",
                                        "sessionconference", "sessionspeaker",
                                        "sessiontrack"
                                      };

  /**
   * Every entry needs a matching entry in dropStatements, or onUpgrade leaves the old table in
   * place and the create fails.
   */
  private static String[] createStatements = new String[] {
                                              SponsorTable.createTable,
                                              SponsorTypeTable.createTable, SponsorTypesTable.createTable,
                                              "create table conference( _id integer primary key autoincrement, name text not null, shortname text not null, uniqueId text not null, startDate text not null, endDate text not null, sessionDatesFinalised integer, websiteUrl text, twitterAccount text, hashtag text, street text, zipCode text, city text, locationName text, locationLat text, locationLong text, imageUrl text );",
                                              "create table session( _id integer primary key autoincrement, uniqueId text not null, name text not null, startDate text not null, endDate text not null, type text, details text, roomName text, roomFloor text, areaName text, areaColor text, url text, language text, favorite BOOLEAN );",
                                              SessionTypeTable.createTable,
                                              "create table speaker( _id integer primary key autoincrement, uniqueId text not null, firstName text not null, lastName text not null, company text not null, details text, imageUrl text );",
                                              "create table speakerconference( _id integer primary key autoincrement, speakerId text not null, conferenceId text not null);",
                                              "create table track( _id integer primary key autoincrement, uniqueId text not null, name text not null, details text, orderNr integer );",
                                              "create table trackconference( _id integer primary key autoincrement, trackId text not null, conferenceId text not null);",
                                              "create table sessionconference( _id integer primary key autoincrement, sessionId text not null, conferenceId text not null);",
                                              "create table sessionspeaker( _id integer primary key autoincrement, sessionId text not null, speakerId text not null);",
                                              "create table sessiontrack( _id integer primary key autoincrement, sessionId text not null, trackId text not null);"
                                            };
  /**
   * IF EXISTS lets the drop pass run on a database that lacks some of these tables.
   */
  private static String[] dropStatements = new String[] {
                                            SponsorTable.dropTable, SponsorTypeTable.dropTable,
                                            SponsorTypesTable.dropTable,
                                            "DROP TABLE IF EXISTS conference", "DROP TABLE IF EXISTS session",
                                            SessionTypeTable.dropTable,
                                            "DROP TABLE IF EXISTS speaker", "DROP TABLE IF EXISTS speakerconference",
                                            "DROP TABLE IF EXISTS track", "DROP TABLE IF EXISTS trackconference",
                                            "DROP TABLE IF EXISTS sessionconference",
                                            "DROP TABLE IF EXISTS sessionspeaker",
                                            "DROP TABLE IF EXISTS sessiontrack"
                                          };
  /**
   * Held only so onUpgrade can reach AppPreferences.
   */
  private Context context;

  /**
   * The file name comes from the database_name string resource, and the null factory gives default
   * cursors; a null context fails here on getString.
   */
  public DatabaseHelper(Context context){
    // Raising the version from 9 makes onUpgrade drop and recreate every table, which discards all
    // stored rows, favorites included.
    super(context, context.getString(R.string.database_name), null, 9);
    // SQLiteOpenHelper opens the database lazily, so onUpgrade, and with it this context, is only
    // used on the first getReadableDatabase or getWritableDatabase call.
    this.context = context;
  }

  /**
   * execSQL throws on a bad statement, which stops the loop and leaves the later tables uncreated.
   */
  private static void createTables(SQLiteDatabase db) {
    // Statements run in array order, so sponsor is created first and sessiontrack last.
    for (String statement : createStatements) {
      db.execSQL(statement);
    }
  }

  private static void dropTables(SQLiteDatabase db) {
    // Each drop uses IF EXISTS, so a table missing from an older schema does not stop the loop.
    for (String statement : dropStatements) {
      db.execSQL(statement);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // onUpgrade calls this same method, so upgraded and new installs end with identical tables.
    createTables(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // For a database stored at version 8 opened by this helper, this yields "from version 8 to 9".
    String fromTo = "from version " + oldVersion + " to " + newVersion;
    AppLogger.logInfo("SQLiteHelper", "Upgrading database " + fromTo);
    // Every version change takes the same path: no data is migrated, all tables are rebuilt empty.
    dropTables(db);

    // reset the stored state before recreating the tables
    AppPreferences prefs = new AppPreferences(context);
    // clear removes every stored preference, not only the keys written below.
    prefs.clear();
    // Written after clear so readers find an empty last-update value and a false data-loaded flag
    // instead of missing keys, which should make the app load its data again.
    prefs.setLastUpdate("");
    prefs.setDataLoaded(false);

    // SQLiteOpenHelper runs onUpgrade inside a transaction, so a failing create rolls back the
    // drops as well; the preference changes above are outside that transaction and stay.
    onCreate(db);
    // Reached only if every drop and create statement ran without throwing.
    AppLogger.logInfo("SQLiteHelper", "Successfully upgraded database " + fromTo);
  }
}

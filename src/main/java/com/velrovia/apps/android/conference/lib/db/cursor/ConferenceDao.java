/*
 * Reads and writes the conference app's SQLite data, turning rows into Conference, Speaker,
 * KeyValue and ScheduleItem objects or handing back raw cursors positioned on their first row.
 * Every read goes through queryCursor, which opens the shared database handle on demand and
 * returns null instead of an empty cursor, so callers test for null rather than for zero rows.
 * Writes run in per-call transactions on the same handle, but most write helpers never open it
 * themselves, so open() must come before a batch of saves or deletes and close() after it. Filters
 * are built as SQL text, with string values passed through quote().
 */
package com.velrovia.apps.android.conference.lib.db.cursor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.velrovia.apps.android.conference.lib.db.database.DatabaseHelper;
import com.velrovia.apps.android.conference.lib.db.schema.SessionColumns;
import com.velrovia.apps.android.conference.lib.db.schema.SessionTypeTable;
import com.velrovia.apps.android.conference.lib.db.schema.SpeakerColumns;
import com.velrovia.apps.android.conference.lib.db.schema.SponsorTable;
import com.velrovia.apps.android.conference.lib.db.schema.SponsorTypeTable;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.KeyValue;
import com.velrovia.apps.android.conference.lib.model.ScheduleItem;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to access the SQLite database. References to the database are left
 * open! Don't forget to call {@link #close()} when you're ready to close the database.
 */
public class ConferenceDao {

    /**
     * Single shared handle, set lazily by openDatabase and reused while it reports open; methods
     * that call closeDatabase leave it closed for whoever uses it next.
     */
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    /**
     * Joined into join conditions such as "st.sessionId=s.uniqueId".
     */
    private final static String EQUALS = "=";

    /**
     * Create a new instance of ConferenceDao
     *
     * @param context The context to use
     */
    public ConferenceDao(Context context) {
        // Only the helper is created here; no database is opened until a query or open() runs.
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Build a {@link Conference} instance from a DB cursor. The cursor must already
     * point to the row to process!
     *
     * @param cursor The cursor
     * @return A populated {@link Conference} instance
     */
    private Conference toConference(Cursor cursor) {
        // Reads every field by column name, so the cursor must include each column named below;
        // only sessionDatesFinalised may be absent.
        Conference obj = new Conference();
        obj.setUniqueId(cursor.getString(cursor.getColumnIndex("uniqueId")));
        obj.setName(cursor.getString(cursor.getColumnIndex("name")));
        obj.setShortName(cursor.getString(cursor.getColumnIndex("shortname")));
        obj.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
        obj.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
        int columnIndex = cursor.getColumnIndex("sessionDatesFinalised");
        // A missing column gives -1 and counts as finalised; when present, only the value 1 means
        // true, so 0 or 2 both give false.
        obj.setSessionDatesFinalised(columnIndex == -1 ? true : cursor.getInt(columnIndex) == 1);
        obj.setWebsiteUrl(cursor.getString(cursor.getColumnIndex("websiteUrl")));
        obj.setTwitterAccount(cursor.getString(cursor.getColumnIndex("twitterAccount")));
        obj.setHashtags(cursor.getString(cursor.getColumnIndex("hashtag")));
        obj.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        obj.setZipCode(cursor.getString(cursor.getColumnIndex("zipCode")));
        obj.setCity(cursor.getString(cursor.getColumnIndex("city")));
        obj.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
        obj.setLocationLat(cursor.getString(cursor.getColumnIndex("locationLat")));
        obj.setLocationLong(cursor.getString(cursor.getColumnIndex("locationLong")));
        obj.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
        return obj;
    }

    /**
     * Returns a cursor with all rows from the referenced table.
     *
     * @param table   The table
     * @param columns The custom columns selection, may be null
     * @return A cursor positioned on the first row, or null if there is no row
     */
    private Cursor queryAll(final String table, final String[] columns) {
        // A null selection puts no WHERE clause on the query, so every row of the table is
        // returned.
        return queryWhere(table, columns, null);
    }

    /**
     * Returns a cursor using the columns selection and the WHERE clause given.
     *
     * @param table     The table
     * @param columns   The custom columns selection, may be null
     * @param selection The WHERE clause
     * @return A cursor positioned on the first row, or null if there is no row
     */
    private Cursor queryWhere(final String table, final String[] columns, final String selection) {
        return queryCursor(table, columns, selection, null);
    }

    /**
     * Returns a cursor using the columns selection, the WHERE clause and the
     * order given. Opens the database if needed.
     *
     * @param table     The table
     * @param columns   The custom columns selection, may be null
     * @param selection The WHERE clause
     * @param orderBy   The ORDER BY clause, may be null
     * @return A cursor positioned on the first row, or null if there is no row
     */
    private Cursor queryCursor(final String table, final String[] columns, final String selection, final String orderBy) {
        openDatabase();
        // No selection arguments are bound, so every value in the selection has to be in the text
        // already, quoted by quote().
        Cursor c = db.query(table, columns, selection, null, null, null, orderBy);
        if (c == null) {
            AppLogger.logDebug("Dao", "Cursor null for selection " + selection + " in table " + table);
            return null;
        }
        // An empty result is closed here and turned into null, so no caller ever gets a cursor
        // with zero rows; callers loop with isAfterLast from the first row and must close the
        // cursor they get.
        if (!c.moveToFirst()) {
            c.close();
            AppLogger.logDebug("Dao", "Cursor empty for selection " + selection + " in table " + table);
            return null;
        }

        return c;
    }

    /**
     * Adds optional conference, track, favourite and language filters to a base session query; the
     * table list and selection grow as joins are needed, and the finished query goes to
     * queryCursor.
     */
    private Cursor querySessionsFiltered(String conferenceId, String language, String trackId, boolean addFavorite, String orderBy, final String[] columns, String baseFromTable, String baseSelection) {
        String[] sessionColumns = columns;
        String fromTable = baseFromTable;
        String selection = baseSelection;
        if (UrlUtil.hasValue(conferenceId) || UrlUtil.hasValue(trackId)) {
            // Once a join is added, the caller's column list is swapped for explicit "s."-prefixed
            // session columns.
            sessionColumns = new String[]{"s._id", "s.uniqueId", "s.name", "s.startDate", "s.endDate", "s.type", "s.roomName", "s.roomFloor", "s.areaName", "s.areaColor", "s.language", "s.favorite"};
            if (UrlUtil.hasValue(conferenceId)) {
                fromTable = "session s, " + "sessionconference" + " st";
                // Example: conferenceId "c1" turns the table list into "session s,
                // sessionconference st" and appends " AND st.sessionId=s.uniqueId AND
                // st.conferenceId='c1'".
                selection += " AND st.sessionId" + EQUALS + "s.uniqueId AND st.conferenceId" + EQUALS + quote(conferenceId);
            }
            if (UrlUtil.hasValue(trackId)) {
                // With both ids set, the track link table is added to the existing join, giving
                // "session s, sessionconference st, sessiontrack sessionTrackAlias"; with only a
                // track id, the list is rebuilt from the session table.
                if (fromTable.contains("session s, ")) {
                    fromTable += ", sessiontrack sessionTrackAlias";
                } else {
                    fromTable = "session s, " + "sessiontrack" + " sessionTrackAlias";
                }

                selection += " AND " + " sessionTrackAlias.sessionId" + EQUALS + "s.uniqueId" + " AND " + " sessionTrackAlias.trackId" + EQUALS + quote(trackId);
            }
        }
        if (addFavorite) {
            // favorite is stored as 1 or 0 (see setFavorite), so this keeps only sessions marked
            // as favourites.
            selection += " AND " + "favorite" + " = " + "1";
        }
        if (UrlUtil.hasValue(language)) {
            selection += " AND " + "language" + " = " + quote(language);
        }
        // The caller's orderBy is passed on unchanged, even when joined tables are added.
        return queryCursor(fromTable, sessionColumns, selection, orderBy);
    }

    private ScheduleItem toScheduleItem(Cursor cursor) {
        // Reads uniqueId, name and imageUrl into a ScheduleItem in that order of constructor
        // arguments.
        String id = cursor.getString(cursor.getColumnIndex("uniqueId"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
        return new ScheduleItem(id, name, imageUrl);
    }

    public static Speaker toSpeaker(Cursor cursor) {
        Speaker speaker = new Speaker(cursor.getString(cursor.getColumnIndex("uniqueId")));
        speaker.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
        speaker.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
        // getSpeakersByConference and getSpeakersBySession do not select details, so the column is
        // read only when the cursor has it; the other columns must be present.
        int colIndex = cursor.getColumnIndex("details");

        if (colIndex > -1) {
            speaker.setDetails(cursor.getString(colIndex));
        }
        speaker.setCompany(cursor.getString(cursor.getColumnIndex("company")));
        speaker.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
        return speaker;
    }

    private KeyValue toTrack(Cursor cursor) {
        KeyValue obj = new KeyValue();
        obj.setKey(cursor.getString(cursor.getColumnIndex("uniqueId")));
        obj.setValue(cursor.getString(cursor.getColumnIndex("name")));
        return obj;
    }

    public static boolean isFavorite(Cursor sessionCursor) {
        // Any non-zero value counts as a favourite, which matches the 1/0 that setFavorite stores.
        return sessionCursor.getInt(sessionCursor.getColumnIndex("favorite")) != 0;
    }

    /**
     * Open a connection to the SQLite DB given by the DatabaseHelper instance
     * referenced by this class instance
     */
    private void openDatabase() {
        AppLogger.logDebug("Dao", "openDatabase()");
        // Reopens only when there is no handle or the old one was closed, so repeated calls within
        // one batch share the same connection.
        boolean open = db != null && db.isOpen();
        if (!open) {
            AppLogger.logDebug("Dao", "opening db");
            // A writable handle is used even for reads, so the same connection can serve the
            // upsert and delete helpers.
            db = dbHelper.getWritableDatabase();
            AppLogger.logDebug("Dao", "db opened");
        }
    }

    /**
     * Close the connection to the SQLite DB given by the DatabaseHelper
     * instance referenced by this class instance
     */
    private void closeDatabase() {
        AppLogger.logDebug("Dao", "closeDatabase()");
        if (db != null && db.isOpen()) {
            AppLogger.logDebug("Dao", "closing db");
            // The field still holds the closed handle afterwards; openDatabase checks isOpen, so
            // the next query opens a fresh one.
            db.close();
            AppLogger.logDebug("Dao", "db closed");
        }
    }

    /**
     * When alreadyExists is true, the transaction ends without being marked successful, so nothing
     * is written. This does not open the database, so open() must have been called first.
     */
    private void insertValues(ContentValues cv, final String table, boolean alreadyExists) {
        try {
            db.beginTransaction();
            if (!alreadyExists) {
                db.insert(table, null, cv);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, and the transaction ends unmarked, so the
            // insert is rolled back and the caller gets no signal.
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the row, or updates it if one already has the same value in columnName; the db must
     * already be open because neither step opens it.
     */
    private void upsertValues(final ContentValues cv, final String table, String columnName) {
        // The existence check runs before the transaction starts, using the key value taken from
        // cv itself.
        final boolean elementAlreadyExists = existsByColumn(cv.getAsString(columnName), table, columnName);
        try {
            db.beginTransaction();
            if (elementAlreadyExists) {
                String id = cv.getAsString(columnName);
                String whereClause = columnName + "=" + quote(id);
                // Example: key "abc" in uniqueId gives the where clause uniqueId='abc', and every
                // column in cv overwrites the matching row.
                db.update(table, cv, whereClause, null);
            } else {
                db.insert(table, null, cv);
            }
            // Reached for both the update and the insert branch; on an exception this is skipped
            // and endTransaction rolls the write back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    private static String toUpperExpr(final String columnName) {
        // Used on both sides of a comparison so that matches ignore case, e.g. a type of "Break"
        // still equals 'break'.
        return "UPPER(" + columnName + ")";
    }

    /**
     * Wraps a value in single quotes for use as an SQL string literal,
     * doubling any single quotes inside it.
     */
    private static String quote(final String value) {
        // Example: O'Brien becomes 'O''Brien'. A null value becomes the literal 'null' via
        // String.valueOf, not SQL NULL.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private boolean existsByTwoColumns(ContentValues cv, String tableName, String[] columnsToReturn, String colcheck1, String colcheck2) {
        // Both columns must match the values in cv for the row to count as existing; this is the
        // duplicate test for link rows.
        return existsWhere(tableName, columnsToReturn, colcheck1 + "=" + quote(cv.getAsString(colcheck1)) + " AND " + colcheck2 + "=" + quote(cv.getAsString(colcheck2)));
    }

    private boolean existsWhere(final String table, final String[] columnsToReturn, String selection) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // Queries through the current handle without opening it, so the caller must have opened
        // the database.
        Cursor curs = builder.query(db, columnsToReturn, selection, null, null, null, null);
        boolean result;
        // Only whether at least one row matched matters; columnsToReturn affects nothing but what
        // the cursor holds.
        if (curs.getCount() > 0) {
            result = true;
        } else {
            result = false;
        }
        curs.close();
        return result;
    }

    private boolean existsByColumn(final String idToCheck, final String tableName, final String column) {
        return existsWhere(tableName, new String[]{column}, column + "=" + quote(idToCheck));
    }

    @Deprecated
    public Cursor getSessionsLegacy() {
        // Leaves out break rows whatever their case, and sorts by start and then end time.
        final String selection = toUpperExpr("type") + "!=" + toUpperExpr("'break'");
        final String sortOrder = "startDate ASC, endDate ASC";
        return queryCursor("session", null, selection, sortOrder);
    }

    public Cursor getAllSpeakers() {
        return getSpeakersByConference(null);
    }

    /**
     * Returns all speakers unless UrlUtil.hasValue accepts conferenceId, in which case only
     * speakers linked to that conference through speakerconference are returned.
     */
    public Cursor getSpeakersByConference(String conferenceId) {
        String[] speakerColumns = {"_id", "uniqueId", "firstName", "company", "lastName", "imageUrl"};
        String selection = null;
        String fromTable = "speaker";
        if (UrlUtil.hasValue(conferenceId)) {
            speakerColumns = new String[]{"s._id", "s.uniqueId", "s.firstName", "s.company", "s.lastName", "s.imageUrl"};
            selection = "st.speakerId" + EQUALS + "s.uniqueId AND st.conferenceId" + EQUALS + quote(conferenceId);
            fromTable = "speaker s, speakerconference st";
        }
        // Sorted by last name without regard to case; the result may be null when nothing matches.
        return queryCursor(fromTable, speakerColumns, selection, "lastName COLLATE NOCASE ASC");
    }

    public Cursor getSponsors() {
        // Only the id columns are selected, so callers must load the other sponsor fields
        // separately, for example with getSponsorById.
        final String[] columns = {"_id", "uniqueId"};
        return queryCursor("sponsor", columns, null, null);
    }

    public List<KeyValue> getAllTracks() {
        return getTracksByConference(null);
    }

    /**
     * Same conference filter as for speakers, but through trackconference; the rows are copied
     * into a list and the cursor is closed here.
     */
    public List<KeyValue> getTracksByConference(String conferenceId) {
        String[] trackColumns = {"_id", "name", "uniqueId", "orderNr"};
        String selection = null;
        String fromTable = "track";
        if (UrlUtil.hasValue(conferenceId)) {
            trackColumns = new String[]{"s._id", "s.uniqueId", "s.name", "s.orderNr"};
            selection = "st.trackId" + EQUALS + "s.uniqueId AND st.conferenceId" + EQUALS + quote(conferenceId);
            fromTable = "track s, trackconference st";
        }
        // Tracks come back in their orderNr sequence; no rows gives null here and therefore an
        // empty list.
        final Cursor tracksCursor = queryCursor(fromTable, trackColumns, selection, "orderNr ASC");
        final List<KeyValue> tracks = new ArrayList<>();
        if (tracksCursor != null) {
            while (!tracksCursor.isAfterLast()) {
                tracks.add(toTrack(tracksCursor));
                tracksCursor.moveToNext();
            }
            tracksCursor.close();
        }
        return tracks;
    }

    public Conference getConferenceById(String conferenceId) {
        Conference result = null;
        // Loads every conference and scans them in order, returning the first whose uniqueId
        // equals conferenceId, or null when none does.
        final List<Conference> conferences = getConferences();
        for (Conference conference : conferences) {
            if (conference.getUniqueId().equals(conferenceId)) {
                result = conference;
                break;
            }
        }
        if (result == null) {
            AppLogger.logVerbose("Dao", "No conference found with id " + conferenceId);
        }
        return result;
    }

    public List<Conference> getConferences() {
        List<Conference> result = new ArrayList<>();
        final Cursor conferenceCursor = queryCursor("conference", null, null, null);
        if (conferenceCursor != null) {
            while (!conferenceCursor.isAfterLast()) {
                result.add(toConference(conferenceCursor));
                conferenceCursor.moveToNext();
            }
            conferenceCursor.close();
        }
        return result;
    }

    /**
     * Builds one map per sponsor and sponsor-type link: a sponsor with two rows in sponsorType
     * gives two maps, and a sponsor with no link gives none.
     */
    public List<Map<String, String>> getSponsorsWithTypes() {
        List<Map<String, String>> result = new ArrayList<>();

        final Cursor sponsorCursor = queryAll("sponsor", new String[]{"_id", "uniqueId", "name", "imageUrl", "url_target"});
        String sponsorId = "", name = "", imageUrl = "", urlTarget = "", sponsorTypeId = "";
        if (sponsorCursor != null) {
            while (!sponsorCursor.isAfterLast()) {
                sponsorId = sponsorCursor.getString(sponsorCursor.getColumnIndex("uniqueId"));
                final String selection = "sponsorId = " + quote(sponsorId);
                // Runs one extra query per sponsor, reading its link rows from the sponsorType
                // table.
                final Cursor sponsorTypeCursor = queryWhere("sponsorType", SponsorTypeTable.columns, selection);
                if (sponsorTypeCursor != null) {
                    while (!sponsorTypeCursor.isAfterLast()) {
                        // The sponsor fields are read again for each link row, so every map
                        // carries the full sponsor data along with its own sponsorTypeId.
                        name = sponsorCursor.getString(sponsorCursor.getColumnIndex("name"));
                        imageUrl = sponsorCursor.getString(sponsorCursor.getColumnIndex("imageUrl"));
                        urlTarget = sponsorCursor.getString(sponsorCursor.getColumnIndex("url_target"));
                        sponsorTypeId = sponsorTypeCursor.getString(sponsorTypeCursor.getColumnIndex("sponsorTypeId"));

                        Map<String, String> dataMap = new HashMap<>();
                        dataMap.put("uniqueId", sponsorId);
                        dataMap.put("name", name);
                        dataMap.put("imageUrl", imageUrl);
                        dataMap.put("url_target", urlTarget);
                        dataMap.put("sponsorTypeId", sponsorTypeId);
                        result.add(dataMap);
                        sponsorTypeCursor.moveToNext();
                    }
                    sponsorTypeCursor.close();
                }
                sponsorCursor.moveToNext();
            }
            sponsorCursor.close();
        }
        return result;
    }

    /**
     * Builds the base session query and passes it to querySessionsFiltered; conference, track,
     * favourite and language filters are added there.
     */
    public Cursor getSessionsFiltered(final String conferenceId, final String language, final String trackId, final boolean addFavorite, final String day) {
        final String[] columns = SessionColumns.columns;
        final String fromTable = "session";
        String selection = toUpperExpr("type") + "!=" + toUpperExpr("'break'");
        String orderBy = "startDate ASC, endDate ASC";

        if (day != null) {
            // A day replaces the break filter rather than adding to it, so break rows are
            // included; e.g. day "12" matches any startDate containing "12".
            selection = "startDate LIKE " + quote("%" + day + "%");
        }

        return querySessionsFiltered(conferenceId, language, trackId, addFavorite, orderBy, columns, fromTable, selection);
    }

    public Cursor getSessionById(final String uuid) {
        final String selection = "uniqueId = " + quote(uuid);
        // Returns a cursor on the first matching row, or null; the caller must close it.
        return queryWhere("session", SessionColumns.columns, selection);
    }

    public ScheduleItem getSessionTypeById(final String type) {
        // Loads every session type and returns the first whose type equals the argument.
        final List<ScheduleItem> sessionTypes = getSessionTypes();
        for (ScheduleItem sessionType : sessionTypes) {
            if (sessionType.getType().equals(type)) {
                return sessionType;
            }
        }
        // Breaks are not defined as a session type
        if ("break".equalsIgnoreCase(type)) {
            // The break item has only the type set; name and image URL are null.
            return new ScheduleItem("break", null, null);
        }

        AppLogger.logDebug("Dao", "No session type found with id " + type);
        return null;
    }

    public Cursor getSessionsBySpeaker(final String speakerId) {
        final String[] columns = {"s._id", "s.uniqueId", "s.type", "s.name", "s.favorite", "s.startDate", "s.endDate",
                "s.language"};
        // Joins sessions to the sessionspeaker link table so that only this speaker's sessions are
        // returned, earliest first.
        final String selection = "st.sessionId" + EQUALS + "s.uniqueId AND st.speakerId" + EQUALS +
                quote(speakerId);
        final String fromTable = "session s, sessionspeaker st";
        return queryCursor(fromTable, columns, selection, "s.startDate ASC, s.endDate ASC");
    }

    public Speaker getSpeakerById(final String uuid) {
        final String selection = "uniqueId = " + quote(uuid);
        final Cursor speakerCursor = queryWhere("speaker", SpeakerColumns.columns, selection);
        if (speakerCursor != null) {
            // Only the first matching row is used; it is read before the cursor is closed.
            Speaker result = toSpeaker(speakerCursor);
            speakerCursor.close();
            return result;
        }
        return null;
    }

    /**
     * Returns the speakers linked to a session, sorted by last name, as a list that is empty when
     * there are none.
     */
    public List<Speaker> getSpeakersBySession(final String uid) {
        final String[] columns = {"s._id", "s.uniqueId", "s.firstName", "s.lastName", "s.company", "s.imageUrl"};
        final String selection = "st.speakerId" + EQUALS + "s.uniqueId AND st.sessionId" + EQUALS +
                quote(uid);
        final String fromTable = "speaker s, sessionspeaker st";
        final Cursor speakerCursor = queryCursor(fromTable, columns, selection, "s.lastName ASC");
        final List<Speaker> speakers = new ArrayList<>();
        if (speakerCursor != null) {
            while (!speakerCursor.isAfterLast()) {
                speakers.add(toSpeaker(speakerCursor));
                speakerCursor.moveToNext();
            }
            speakerCursor.close();
        }
        return speakers;
    }

    public Cursor getSponsorById(final String uuid) {
        final String selection = "uniqueId = " + quote(uuid);
        // Reads from the sponsor table itself, not from the sponsorTypes lookup used below.
        return queryWhere("sponsor", SponsorTable.columns, selection);
    }

    /**
     * Looks the name up in the sponsorTypes table; when no row matches, the result is "" and a
     * content error is reported.
     */
    public String getSponsorTypeName(final String uniqueId) {
        String name = "";
        final String selection = "uniqueId = " + quote(uniqueId);
        Cursor cursor = queryWhere("sponsorTypes", new String[]{"uniqueId", "name"}, selection);
        if (cursor != null) {
            int index = cursor.getColumnIndex("name");
            if (index >= 0 && cursor.getCount() > 0) {
                name = cursor.getString(index);
                cursor.close();
            }
        }
        if (name.isEmpty()) {
            ErrorReporter.logContentError("Dao", "Couldn't get name for sponsortypeid  " + uniqueId);
        }
        return name;
    }

    public int getSponsorTypeOrder(final String uniqueId) {
        // -1 marks "not found" and is returned unchanged when no row matches.
        int order = -1;
        final String selection = "uniqueId = " + quote(uniqueId);
        Cursor cursor = queryWhere("sponsorTypes", new String[]{"uniqueId", "orderNr"}, selection);
        if (cursor != null) {
            int index = cursor.getColumnIndex("orderNr");
            if (index >= 0 && cursor.getCount() > 0) {
                order = cursor.getInt(index);
            }
            cursor.close();
        }
        if (order == -1) {
            ErrorReporter.logContentError("Dao", "Couldn't get order for sponsorTypeId " + uniqueId);
        }
        return order;
    }

    /**
     * Clear the DB
     */
    public void clearAllTables() {
        // Deletes every table listed in DatabaseHelper.tableNames inside one transaction, so a
        // failure rolls back all of the deletes.
        openDatabase();
        try {
            AppLogger.logDebug("Dao", "cleaning Database");
            db.beginTransaction();
            for (String table : DatabaseHelper.tableNames) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
        AppLogger.logDebug("Dao", "cleaned Database");
        // Closes the handle even if open() was called earlier, so write helpers that don't open
        // the db need open() again after this.
        closeDatabase();
    }

    public boolean hasDuplicateSpeakers() {
        openDatabase();
        // Counts distinct first and last name pairs against all speaker rows. Example: 10 rows but
        // 9 distinct pairs means at least one name repeats, so the mismatch is reported and the
        // method returns true.
        Cursor cursor = db.rawQuery("SELECT DISTINCT firstName,lastName FROM speaker", null);

        Cursor cursorAll = db.query("speaker", null, null, null, null, null, null);

        if (cursor.getCount() != cursorAll.getCount()) {
            ErrorReporter.logContentException("Dao", new ErrorReporter.ContentException(cursor.getCount() + " unique-all " + cursorAll.getCount()));
            cursor.close();
            cursorAll.close();
            // Both paths close the cursors and then the database itself, so callers holding an
            // open handle must reopen it.
            closeDatabase();
            return true;
        }
        cursor.close();
        cursorAll.close();
        closeDatabase();
        return false;
    }

    /**
     * Close the DB, must always be called, after {@link #open()}
     */
    public void close() {
        closeDatabase();
    }

    /**
     * Open the DB, must always be called, before {@link #close()}
     */
    public void open() {
        openDatabase();
    }

    public void insertIfAbsent(final ContentValues cv, final String tableName, final String[] columnsToReturn, String colcheck1, String colcheck2) {
        // A row counts as present when both colcheck1 and colcheck2 match the values in cv; only
        // then is the insert skipped.
        final boolean alreadyExists = existsByTwoColumns(cv, tableName, columnsToReturn, colcheck1, colcheck2);
        insertValues(cv, tableName, alreadyExists);
    }

    /**
     * Writes the flag to the session row in its own transaction, then reports the change to
     * Analytics; conferenceId is used only for that report.
     */
    public void setFavorite(String conferenceId, String uid, boolean favorite) {
        openDatabase();
        final ContentValues cv = new ContentValues();
        // A boolean in ContentValues is stored as 1 or 0, which isFavorite and the favorite = 1
        // filter rely on.
        cv.put("favorite", favorite);
        try {
            AppLogger.logDebug("Dao", "setting a favorite");
            db.beginTransaction();
            final String whereClause = "uniqueId = " + quote(uid);
            db.update("session", cv, whereClause, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
        // Reads the session back after the update to get its title and speakers for the analytics
        // event.
        final Cursor cursor = getSessionById(uid);
        try {
            String sessionTitle = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            final List<Speaker> speakers = getSpeakersBySession(uid);
            String sessionSpeakers = Analytics.buildQueryString(speakers);
            Analytics.toggleSessionFavourite(conferenceId, uid, sessionTitle, sessionSpeakers, favorite);
        } catch (NullPointerException x) {
            AppLogger.logCaughtException("Dao", x);
        }
    }

    /**
     * Deletes rows whose dbFieldName equals each id, with one transaction per id, so a failing id
     * is logged and the rest are still deleted; the db must already be open.
     */
    public void deleteIds(final List<String> idsToDelete, final String tableName, final String dbFieldName) {
        if (idsToDelete.isEmpty()) {
            return;
        }
        AppLogger.logDebug("Dao", "Deleting this IDs from table " + tableName + ": " + idsToDelete);
        for (final String id : idsToDelete) {
            try {
                db.beginTransaction();
                String whereClause = dbFieldName + " = " + quote(id);
                db.delete(tableName, whereClause, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.logCaughtException("Dao", e);
            } finally {
                db.endTransaction();
            }
        }
        // The count logged is the number of ids requested, not the number of rows removed.
        AppLogger.logDebug("Dao", idsToDelete.size() + " IDs were deleted.");
    }

    /**
     * Insert or updates a Conference
     *
     * @param cv The ContentValues containing the data for the new / updated
     *           Conference
     */
    public void saveConference(final ContentValues cv) {
        upsertValues(cv, "conference", "uniqueId");
    }

    /**
     * Insert or updates a Session
     *
     * @param cv The ContentValues containing the data for the new / updated Session
     */
    public void saveSession(final ContentValues cv) {
        upsertValues(cv, "session", "uniqueId");
    }

    /**
     * Insert or updates a SessionType
     *
     * @param cv The ContentValues containing the data for the new / updated SessionType
     */
    public void saveSessionType(final ContentValues cv) {
        upsertValues(cv, "sessionType", "uniqueId");
    }

    /**
     * Insert or updates a Speaker
     *
     * @param cv The ContentValues containing the data for the new / updated Speaker
     */
    public void saveSpeaker(final ContentValues cv) {
        upsertValues(cv, "speaker", "uniqueId");
    }

    /**
     * Upserts into the sponsorTypes lookup table by uniqueId; the sponsor-to-type link rows go to
     * sponsorType through saveSponsorTypeLink.
     */
    public void saveSponsorType(final ContentValues cv) {
        upsertValues(cv, "sponsorTypes", "uniqueId");
    }

    /**
     * Insert or updates a Sponsor
     *
     * @param cv The ContentValues containing the data for the new / updated Sponsor
     */
    public void saveSponsor(final ContentValues cv) {
        upsertValues(cv, "sponsor", "uniqueId");
    }

    /**
     * Upserts a track keyed on uniqueId; like the other save methods it needs the db already
     * opened.
     */
    public void saveTrack(final ContentValues cv) {
        upsertValues(cv, "track", "uniqueId");
    }

    /**
     * Removes every track row; the db must already be open because this method doesn't open it.
     */
    public void deleteTracks() {
        try {
            db.beginTransaction();
            db.delete("track", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike the other bulk deletes, this opens the database itself and closes it afterwards,
     * ending any handle opened with open().
     */
    public void deleteSpeakersAndSessions() {
        openDatabase();
        try {
            AppLogger.logDebug("Dao", "deleting Speakers And Sessions");
            db.beginTransaction();
            db.delete("session", null, null);
            db.delete("speaker", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
        AppLogger.logDebug("Dao", "Speakers And Sessions deleted");
        closeDatabase();
    }

    /**
     * Empties the session-to-conference link table; the db must already be open.
     */
    public void deleteSessionConferences() {
        try {
            db.beginTransaction();
            db.delete("sessionconference", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the session-to-speaker link table; the db must already be open.
     */
    public void deleteSessionSpeakers() {
        try {
            db.beginTransaction();
            db.delete("sessionspeaker", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the session-to-track link table; the db must already be open.
     */
    public void deleteSessionTracks() {
        try {
            db.beginTransaction();
            db.delete("sessiontrack", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the speaker-to-conference link table; the db must already be open.
     */
    public void deleteSpeakerConferences() {
        try {
            db.beginTransaction();
            db.delete("speakerconference", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the track-to-conference link table; the db must already be open.
     */
    public void deleteTrackConferences() {
        try {
            db.beginTransaction();
            db.delete("trackconference", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logCaughtException("Dao", e);
        } finally {
            db.endTransaction();
        }
    }

    public List<ScheduleItem> getSessionTypes() {
        // Reads every session type with no filter or ordering; no rows gives null and so an empty
        // list.
        final Cursor sessionTypeCursor = queryCursor("sessionType", SessionTypeTable.columns, null, null);
        final List<ScheduleItem> sessionTypes = new ArrayList<>();
        if (sessionTypeCursor != null) {
            while (!sessionTypeCursor.isAfterLast()) {
                sessionTypes.add(toScheduleItem(sessionTypeCursor));
                sessionTypeCursor.moveToNext();
            }
            sessionTypeCursor.close();
        }
        return sessionTypes;
    }

    public void saveSponsorTypeLink(final ContentValues cv) {
        // A link is inserted only when no sponsorType row already pairs the same sponsorId and
        // sponsorTypeId, so repeated saves leave a single row.
        final boolean alreadyExists = existsByTwoColumns(cv, "sponsorType", SponsorTypeTable.columns, "sponsorId", "sponsorTypeId");
        insertValues(cv, "sponsorType", alreadyExists);
    }
}

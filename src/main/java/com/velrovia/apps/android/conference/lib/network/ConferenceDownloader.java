/*
 * Writes one downloaded JSON conference document into the local database through ConferenceDao;
 * besides the constructor, putJsonInDatabase and getVersionCode are its only public members. It
 * first snapshots the IDs of stored sessions, speakers and sponsors. It then imports conferences,
 * sessions, session types, speakers, tracks, sponsors, sponsor types and optional breaks in that
 * order, and each session, speaker or sponsor it writes removes its ID from the snapshot. IDs
 * still left at the end are deleted, so those rows disappear when they are absent from the new
 * JSON. The session, speaker and track link tables are cleared and rebuilt on each import, and a
 * JSONException anywhere stops the run and makes it report false.
 */
package com.velrovia.apps.android.conference.lib.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.db.schema.SessionConferenceColumns;
import com.velrovia.apps.android.conference.lib.db.schema.SessionSpeakerColumns;
import com.velrovia.apps.android.conference.lib.db.schema.SessionTrackColumns;
import com.velrovia.apps.android.conference.lib.db.schema.SpeakerConferenceColumns;
import com.velrovia.apps.android.conference.lib.db.schema.TrackConferenceColumns;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.logging.ErrorReporter;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.util.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transforms downloaded conference data and saves it in the local database.
 * <p/>
 * The downloaded data is assumed to be in JSON format.
 */
public class ConferenceDownloader {
    /**
     * Holds the persisted flags used here: the one-time cleanup marker and the detected session
     * languages.
     */
    private final AppPreferences settings;
    private final ConferenceDao database;
    private final String conferenceId;
    /**
     * IDs of sessions already stored. importSession removes each ID it writes, and
     * putJsonInDatabase deletes whatever remains. loadExistingIds assigns this list, so it is null
     * until that method runs.
     */
    private List<String> sessionIds;
    /**
     * Stored speaker IDs, pruned by importSpeaker in the same way as sessionIds; the leftovers are
     * deleted after the import.
     */
    private List<String> speakerIds;
    /**
     * Stored sponsor IDs. Sponsors that importSponsor skips because they belong to another
     * conference stay in this list, so they are deleted too.
     */
    private List<String> sponsorIds;
    /**
     * Appended to every conference websiteUrl before it is saved.
     */
    private final String websiteUrlSuffix;

    public ConferenceDownloader(Context context) {
        settings = new AppPreferences(context);
        database = new ConferenceDao(context);
        // The conference this app is configured for. Sponsors and sponsor-type order checks are
        // limited to it.
        conferenceId = ConfAppPlistParser.getConferenceUniqueId(context.getResources());
        websiteUrlSuffix = ConfAppPlistParser.getConferenceUtm(context.getResources());
    }

    /**
     * Copies a string only when the key is present and not JSON null. Otherwise the column is left
     * out of the ContentValues rather than set to null, so the save call receives no value for it.
     */
    private static void putStringFromJson(final String keyName, ContentValues values, final String jsonName, JSONObject json) throws JSONException {
        if (json.isNull(jsonName)) {
            AppLogger.logDebug("Downloader", "Not in JSON: " + jsonName);
        } else {
            values.put(keyName, json.getString(jsonName));
        }
    }

    /**
     * Saves link rows between the main entity and the keys listed in a JSON array.
     * @param json JSON data
     * @param mainKey Key used by the main entity
     * @param jsonName Name of the JSON array containing the linked keys
     * @param tableName The actual SQL table name
     */
    private void putLinkedRows(JSONObject json, String mainKey, String jsonName, String linkedKeyColumn, String mainKeyColumn, String tableName, String[] columns) throws JSONException {
        // getJSONArray throws when the key is missing or not an array. Every session, speaker and
        // track must therefore carry its link array, or the whole import fails.
        final JSONArray linkedJsonEntries = json.getJSONArray(jsonName);
        for (int i = 0; i < linkedJsonEntries.length(); i++) {
            final String linkedItem = linkedJsonEntries.getString(i);
            ContentValues row = new ContentValues();
            row.put(mainKeyColumn, mainKey);
            row.put(linkedKeyColumn, linkedItem);
            // Each linked ID becomes its own row. For example, speakersUniqueIds ["a","b"] on
            // session s1 yields (s1,a) and (s1,b), with both key columns passed to insertIfAbsent.
            database.insertIfAbsent(row, tableName, columns, mainKeyColumn, linkedKeyColumn);
        }
    }

    /**
     * Breaks are stored as ordinary session rows with the type forced to "break".
     */
    @Deprecated
    private void importBreaks(final JSONArray jsonBreaks) throws JSONException {
        if (jsonBreaks == null) {
            return;
        }
        for (int i = 0; i < jsonBreaks.length(); i++) {
            importBreak(jsonBreaks.getJSONObject(i));
        }
    }

    private void importConferences(final JSONArray jsonConferences, final JSONArray jsonSessions) throws JSONException {
        if (jsonConferences == null) {
            return;
        }
        for (int i = 0; i < jsonConferences.length(); i++) {
            final JSONObject jsonConference = jsonConferences.getJSONObject(i);
            // isNull treats a missing key and an explicit JSON null alike.
            String conStartSupplied = jsonConference.isNull("startDate") ? null : jsonConference.getString("startDate");
            String conEndSupplied = jsonConference.isNull("endDate") ? null : jsonConference.getString("endDate");
            String conStart = null;
            String conEnd = null;
            // If either date is missing, both dates are derived from the sessions, so a conference
            // never mixes a supplied date with a derived one. With no sessions to derive from,
            // findConferenceStart throws and the whole import fails.
            if (conStartSupplied == null || conEndSupplied == null) {
                conStart = findConferenceStart(jsonSessions);
                conEnd = findConferenceEnd(jsonSessions);
            } else {
                conStart = conStartSupplied;
                conEnd = conEndSupplied;
            }
            importConference(conStart, conEnd, jsonConference);
        }
    }

    private void importSessionTypes(final JSONArray jsonSessionTypes) throws JSONException {
        if (jsonSessionTypes != null) {
            for (int i = 0; i < jsonSessionTypes.length(); i++) {
                importSessionType(jsonSessionTypes.getJSONObject(i));
            }
        }
    }

    private void importSessions(final JSONArray jsonSessions) throws JSONException {
        if (jsonSessions == null) {
            return;
        }
        // Session link tables are wiped before the loop, so the links of every session are rebuilt
        // only from this JSON.
        database.deleteSessionConferences();
        database.deleteSessionSpeakers();
        database.deleteSessionTracks();

        List<String> languages = new ArrayList<String>();

        for (int i = 0; i < jsonSessions.length(); i++) {
            JSONObject jsonSession = jsonSessions.getJSONObject(i);
            importSession(jsonSession);

            // Collects each distinct language in order of first appearance.
            if(jsonSession != null && !jsonSession.isNull("language")) {
                if(!languages.contains(jsonSession.getString("language"))) {
                    languages.add(jsonSession.getString("language"));
                }
            }
        }

        // A language list is stored only when two or more languages occur; with zero or one, the
        // previous setting is left alone. For example, sessions in "en", "de" and "en" store
        // "en,de,all".
        if(languages.size() > 1) {
            languages.add("all");
            settings.setLanguages(TextUtils.join(",", languages));
        }
    }

    @Deprecated
    private void importBreak(final JSONObject jsonBreak) throws JSONException {
        if (jsonBreak == null) {
            return;
        }
        // Break times and details are optional here, but uniqueId is required and getString throws
        // without it.
        ContentValues session = new ContentValues();
        session.put("uniqueId", jsonBreak.getString("uniqueId"));
        putStringFromJson("name", session, "name", jsonBreak);
        putStringFromJson("startDate", session, "startDate", jsonBreak);
        putStringFromJson("endDate", session, "endDate", jsonBreak);
        putStringFromJson("details", session, "details", jsonBreak);
        session.put("type", "break");
        database.saveSession(session);
    }

    private void importConference(final String conStart, final String conEnd, final JSONObject jsonConference) throws JSONException {
        if (jsonConference == null) {
            return;
        }
        ContentValues conference = new ContentValues();
        // Name, shortname and the address fields use getString, so each is mandatory and a missing
        // one aborts the import.
        conference.put("uniqueId", jsonConference.getString("uniqueId"));
        conference.put("name", jsonConference.getString("name"));
        conference.put("shortname", jsonConference.getString("shortname"));
        conference.put("startDate", conStart);
        conference.put("endDate", conEnd);
        // Defaults to true when the flag is absent or not a boolean.
        conference.put("sessionDatesFinalised", jsonConference.optBoolean("sessionDatesFinalised", true));
        conference.put("street", jsonConference.getString("street"));
        conference.put("zipCode", jsonConference.getString("zipCode"));
        conference.put("city", jsonConference.getString("city"));
        conference.put("locationName", jsonConference.getString("locationName"));
        // Coordinates default to an empty string instead of being omitted.
        conference.put("locationLat", jsonConference.optString("locationLat",""));
        conference.put("locationLong", jsonConference.optString("locationLong",""));
        if (!jsonConference.isNull("websiteUrl")) {
            String url = jsonConference.getString("websiteUrl");
            // The suffix is appended first, and then "/?" collapses to "?". For example, "site/"
            // plus "?src=app" becomes "site/?src=app" and then "site?src=app".
            url += websiteUrlSuffix;
            url = url.replace("/?", "?");
            conference.put("websiteUrl", url);
        }
        AppLogger.logDebug("Downloader", "conValues: "+conference);


        // The account is stored as given, even without a leading "@"; the check below only reports
        // it.
        putStringFromJson("twitterAccount", conference, "twitterAccount", jsonConference);

        final String twitterError = "Twitter Account Error";
        if (!jsonConference.isNull("twitterAccount")) {
            String twitterAccount = jsonConference.getString("twitterAccount");
            if (!twitterAccount.startsWith("@")) {
                ErrorReporter.logContentError("Downloader", twitterError + ": No \"@\" at the start of the twitter account: " + twitterAccount);
            }
        }
        putStringFromJson("imageUrl", conference, "imageUrl", jsonConference);
        if (jsonConference.isNull("hashtag")) {
            AppLogger.logDebug("Downloader", "hashtag not in JSON.");
        } else {
            // Hashtags become one comma-separated string; for example, ["a","b"] is stored as
            // "a,b".
            conference.put("hashtag", joinArrayToString(jsonConference.getJSONArray("hashtag")));
        }
        database.saveConference(conference);
    }

    private void importSession(final JSONObject jsonSession) throws JSONException {
        if (jsonSession == null) {
            return;
        }

        ContentValues session = new ContentValues();
        // uniqueId, name, startDate and endDate are mandatory for every session; the remaining
        // fields are optional.
        String sessionId = jsonSession.getString("uniqueId");
        session.put("uniqueId", sessionId);
        session.put("name", jsonSession.getString("name"));
        session.put("startDate", jsonSession.getString("startDate"));
        session.put("endDate", jsonSession.getString("endDate"));
        putStringFromJson("roomName", session, "roomName", jsonSession);
        putStringFromJson("roomFloor", session, "roomFloor", jsonSession);
        putStringFromJson("areaName", session, "areaName", jsonSession);
        putStringFromJson("areaColor", session, "areaColor", jsonSession);
        putStringFromJson("details", session, "details", jsonSession);
        putStringFromJson("type", session, "type", jsonSession);
        putStringFromJson("url", session, "url", jsonSession);
        putStringFromJson("language", session, "language", jsonSession);
        database.saveSession(session);
        // Marks the session as still present, so the cleanup in putJsonInDatabase keeps it.
        sessionIds.remove(sessionId);

        // The session's conferenceId must be an array, because putLinkedRows reads it with
        // getJSONArray.
        putLinkedRows(jsonSession, sessionId, "conferenceId", "conferenceId", "sessionId", "sessionconference", SessionConferenceColumns.columns);
        putLinkedRows(jsonSession, sessionId, "speakersUniqueIds", "speakerId", "sessionId", "sessionspeaker", SessionSpeakerColumns.columns);
        putLinkedRows(jsonSession, sessionId, "tracksUniqueIds", "trackId", "sessionId", "sessiontrack", SessionTrackColumns.columns);
    }

    private void importSessionType(final JSONObject jsonSessionType) throws JSONException {
        if (jsonSessionType == null) {
            return;
        }
        ContentValues sessionType = new ContentValues();
        sessionType.put("uniqueId", jsonSessionType.getString("uniqueId"));
        sessionType.put("name", jsonSessionType.getString("name"));
        putStringFromJson("imageUrl", sessionType, "imageUrl", jsonSessionType);
        database.saveSessionType(sessionType);
    }

    private void importSpeaker(final JSONObject jsonSpeaker) throws JSONException {
        if (jsonSpeaker == null) {
            return;
        }
        ContentValues speaker = new ContentValues();
        String speakerId = jsonSpeaker.getString("uniqueId");
        speaker.put("uniqueId", speakerId);
        putStringFromJson("firstName", speaker, "firstName", jsonSpeaker);
        putStringFromJson("lastName", speaker, "lastName", jsonSpeaker);
        putStringFromJson("imageUrl", speaker, "imageUrl", jsonSpeaker);
        putStringFromJson("details", speaker, "details", jsonSpeaker);
        putStringFromJson("company", speaker, "company", jsonSpeaker);

        // Keeps this speaker from being deleted by the cleanup at the end of the import.
        speakerIds.remove(speakerId);
        database.saveSpeaker(speaker);

        // The speakerconference table was cleared by importSpeakers, so this rebuilds the
        // speaker's conference links.
        putLinkedRows(jsonSpeaker, speakerId, "conferenceId", "conferenceId", "speakerId", "speakerconference", SpeakerConferenceColumns.columns);
    }

    private void importSponsor(final JSONObject jsonSponsor, final String configConferenceId) throws JSONException {
        if (jsonSponsor == null) {
            return;
        }
        // This is a substring test on the value's text, so any conferenceId whose text contains
        // the configured ID matches. Sponsors that do not match are neither saved nor removed from
        // sponsorIds.
        if (!jsonSponsor.getString("conferenceId").contains(configConferenceId)) {
            return;
        }
        ContentValues sponsor = new ContentValues();
        String sponsorId = jsonSponsor.getString("uniqueId");
        sponsor.put("uniqueId", sponsorId);
        putStringFromJson("name", sponsor, "name", jsonSponsor);
        putStringFromJson("details", sponsor, "details", jsonSponsor);
        putStringFromJson("imageUrl", sponsor, "imageUrl", jsonSponsor);
        putStringFromJson("url_title", sponsor, "url_title", jsonSponsor);
        putStringFromJson("url_target", sponsor, "url_target", jsonSponsor);

        sponsorIds.remove(sponsorId);
        database.saveSponsor(sponsor);

        // One link row is saved per listed sponsor type. No existing links are cleared in this
        // class before these are saved.
        JSONArray sponsorTypes = jsonSponsor.getJSONArray("sponsortype_unique_ids");
        for (int i = 0; i < sponsorTypes.length(); i++) {
            String sponsorTypeId = sponsorTypes.getString(i);
            ContentValues link = new ContentValues();
            link.put("sponsorId", sponsorId);
            link.put("sponsorTypeId", sponsorTypeId);
            database.saveSponsorTypeLink(link);
        }
    }

    private void importTrack(final JSONObject jsonTrack) throws JSONException {
        if (jsonTrack == null) {
            return;
        }
        ContentValues track = new ContentValues();
        track.put("name", jsonTrack.getString("name"));
        String trackId = jsonTrack.getString("uniqueId");
        track.put("uniqueId", trackId);
        // The order is stored as an integer only when present; getInt throws if the value cannot
        // be read as a number.
        if (!jsonTrack.isNull("order")) {
            track.put("orderNr", jsonTrack.getInt("order"));
        }
        putStringFromJson("details", track, "details", jsonTrack);
        database.saveTrack(track);

        putLinkedRows(jsonTrack, trackId, "conferenceId", "conferenceId", "trackId", "trackconference", TrackConferenceColumns.columns);
    }

    private void importSpeakers(final JSONArray jsonSpeakers) throws JSONException {
        if (jsonSpeakers == null) {
            return;
        }
        // Only the speaker-conference links are cleared. Speaker rows themselves are updated in
        // place and pruned through speakerIds.
        database.deleteSpeakerConferences();
        for (int i = 0; i < jsonSpeakers.length(); i++) {
            importSpeaker(jsonSpeakers.getJSONObject(i));
        }
    }

    private void importSponsors(final JSONArray jsonSponsors, final String conferenceId) throws JSONException {
        if (jsonSponsors == null) {
            return;
        }
        for (int i = 0; i < jsonSponsors.length(); i++) {
            importSponsor(jsonSponsors.getJSONObject(i), conferenceId);
        }
    }

    private void importSponsorTypes(final JSONArray jsonSponsorTypes, final String conferenceId) throws JSONException {
        if (jsonSponsorTypes == null) {
            return;
        }
        List<String> sponsorTypeOrders = new ArrayList<String>();
        for (int i = 0; i < jsonSponsorTypes.length(); i++) {
            JSONObject json = jsonSponsorTypes.getJSONObject(i);
            if (json == null) {
                continue;
            }
            ContentValues sponsorType = new ContentValues();
            sponsorType.put("uniqueId", json.getString("uniqueId"));
            putStringFromJson("name", sponsorType, "name", json);
            // The JSON "order" value goes into the orderNr column as a string.
            putStringFromJson("orderNr", sponsorType, "order", json);
            // Only checking sponsor type order in the current conference for duplicates.
            if (!json.isNull("order") && json.getString("conferenceId").contains(conferenceId)) {
                sponsorTypeOrders.add(json.getString("order"));
            }
            database.saveSponsorType(sponsorType);
        }
        // Check that sponsor types have unique orders.
        Set<String> uniqueOrders = new HashSet<String>(sponsorTypeOrders);
        // Duplicates are only reported, not rejected. For example, orders "1", "2", "1" give a set
        // of size 2 against a list of 3.
        if (uniqueOrders.size() < sponsorTypeOrders.size()) {
            ErrorReporter.logContentError("Downloader", "SponsorType Order Error: " + jsonSponsorTypes);
        }
    }

    private void importTracks(final JSONArray jsonTracks) throws JSONException {
        if (jsonTracks == null) {
            return;
        }
        // Tracks are replaced wholesale instead of being pruned by ID like sessions and speakers.
        database.deleteTracks();
        database.deleteTrackConferences();

        for (int i = 0; i < jsonTracks.length(); i++) {
            importTrack(jsonTracks.getJSONObject(i));
        }
    }

    private void loadExistingIds() {
        // The lists are rebuilt on each call, so a repeated import never carries IDs over from an
        // earlier run.
        sessionIds = new ArrayList<String>();
        speakerIds = new ArrayList<String>();
        sponsorIds = new ArrayList<String>();

        Cursor sessions = database.getSessionsLegacy();
        Cursor speakers = database.getAllSpeakers();
        Cursor sponsors = database.getSponsors();

        if (sessions != null) {
            for (int i = 0; i < sessions.getCount(); i++) {
                if (sessions.moveToPosition(i)) {
                    // Reads the uniqueId column by name, so each of the three queries must return
                    // that column.
                    String sessionId = sessions.getString(sessions.getColumnIndex("uniqueId"));
                    sessionIds.add(sessionId);
                }
            }
            sessions.close();
        }

        if (speakers != null) {
            for (int i = 0; i < speakers.getCount(); i++) {
                if (speakers.moveToPosition(i)) {
                    String speakerId = speakers.getString(speakers.getColumnIndex("uniqueId"));
                    speakerIds.add(speakerId);
                }
            }
            speakers.close();
        }

        if (sponsors != null) {
            for (int i = 0; i < sponsors.getCount(); i++) {
                if (sponsors.moveToPosition(i)) {
                    String sponsorId = sponsors.getString(sponsors.getColumnIndex("uniqueId"));
                    sponsorIds.add(sponsorId);
                }
            }
            sponsors.close();
        }
        // Closed here because putJsonInDatabase opens the database again after prepareDatabase.
        database.close();
    }

    private static String findConferenceEnd(final JSONArray jsonSessions) throws JSONException {
        if (jsonSessions != null && jsonSessions.length() != 0) {

            Date conferenceEnd = null;
            String conferenceEndString = null;

            for (int i = 0; i < jsonSessions.length(); i++) {
                JSONObject json = jsonSessions.getJSONObject(i);
                if (json != null) {
                    // Every non-null session needs an endDate that TimeUtil.parseDate can read.
                    String end = json.getString("endDate");
                    Date sessionEnd = TimeUtil.parseDate(end);
                    if (conferenceEnd == null) {
                        conferenceEnd = new Date(sessionEnd.getTime());
                        conferenceEndString = end;
                    }
                    // The comparison is strict, so on a tie the first session's string wins. For
                    // example, ends at 10:00, 12:00 and 11:00 yield the 12:00 string, returned
                    // exactly as it appeared in the JSON.
                    if (sessionEnd.after(conferenceEnd)) {
                        conferenceEnd.setTime(sessionEnd.getTime());
                        conferenceEndString = end;
                    }
                }
            }
            if (UrlUtil.hasValue(conferenceEndString)) {
                AppLogger.logDebug("Downloader", "Conference end set to "+conferenceEndString);
                return conferenceEndString;
            }
        }
        // Reached for a null or empty array, or when the chosen string fails UrlUtil.hasValue. The
        // exception aborts the whole import.
        throw new JSONException("Could not get conference end from " + jsonSessions);
    }

    private static String findConferenceStart(final JSONArray jsonSessions) throws JSONException {
        if (jsonSessions != null && jsonSessions.length() != 0) {
            Date conferenceStart = null;
            String conferenceStartString = null;

            for (int i = 0; i < jsonSessions.length(); i++) {
                JSONObject json = jsonSessions.getJSONObject(i);
                if (json != null) {
                    String start = json.getString("startDate");
                    Date sessionStart = TimeUtil.parseDate(start);
                    if (conferenceStart == null) {
                        conferenceStart = new Date(sessionStart.getTime());
                        conferenceStartString = start;
                    }
                    // Mirrors findConferenceEnd: keeps the earliest start, and on a tie the
                    // earlier entry wins.
                    if (sessionStart.before(conferenceStart)) {
                        conferenceStart.setTime(sessionStart.getTime());
                        conferenceStartString = start;
                    }
                }
            }
            if (UrlUtil.hasValue(conferenceStartString)) {
                AppLogger.logDebug("Downloader", "Conference start set to "+conferenceStartString);
                return conferenceStartString;
            }
        }
        // Thrown for a null or empty session list, and it ends putJsonInDatabase with false.
        throw new JSONException("Could not get conference start from " + jsonSessions);
    }

    private static String joinArrayToString(JSONArray array) throws JSONException {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < array.length(); i++) {
            builder.append(array.get(i));
            // The separator goes only between elements, so an empty array gives "" and a
            // one-element array gives no comma.
            if (i + 1 < array.length()) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    private static JSONArray toJsonArray(Object object) {
        JSONArray jsonArray = null;
        try {
            if (object instanceof JSONArray) {
                jsonArray = (JSONArray) object;
            } else if (object instanceof JSONObject) {
                // A lone conference object is wrapped into a one-element array, so
                // importConferences handles both shapes.
                jsonArray = new JSONArray("[" + object.toString() + "]");
                AppLogger.logDebug("Downloader", "Forcing JSON object to be an array: " + jsonArray);
            } else {
                // For any other value, null is returned and importConferences then imports
                // nothing.
                AppLogger.logVerbose("Downloader", "Neither JSONObject nor JSONArray: " + object);
            }
        } catch (JSONException e) {
            // Only the wrapping parse can fail; it is logged and null is returned instead of being
            // rethrown.
            AppLogger.logExceptionMessage("Downloader", e);
        }
        return jsonArray;
    }

    /**
     * @return Content version.
     * @throws JSONException if the JSON is invalid or has no version code.
     */
    public static int getVersionCode(String jsonString) throws JSONException {
        return new JSONObject(jsonString).getInt("versionCode");
    }

    private void prepareDatabase() {
        // The duplicate-speaker cleanup runs at most once per install, guarded by a persisted
        // flag.
        if (settings.isCleanedUp()) {
            return;
        }
        if (database.hasDuplicateSpeakers()) {
            database.deleteSpeakersAndSessions();
        }
        // The flag is set even when no duplicates were found, so the check is never repeated.
        settings.setCleanedUp(true);
    }

    /**
     * Convert the supplied JSON to rows in the cache database.
     *
     * @param jsonString Parse JSON string into db.
     * @return True if it worked, false if there was an error, like bad JSON.
     */
    public boolean putJsonInDatabase(String jsonString) {
        boolean succeeded;
        try {
            // Must run before any import step: it fills the ID lists that the steps prune, and it
            // closes the database, so it comes before open().
            loadExistingIds();
            prepareDatabase();

            AppLogger.logDebug("Downloader", "opening db");
            database.open();
            JSONObject json = new JSONObject(jsonString);

            // The document must have the keys conference, sessions, sessionTypes, speakers,
            // tracks, sponsors and sponsor-types. A missing key throws JSONException, and the
            // method returns false.
            final JSONArray jsonConferences = toJsonArray(json.get("conference"));
            final JSONArray jsonSessions = json.getJSONArray("sessions");

            AppLogger.logDebug("Downloader", "Going for conference");
            // Conferences come first because their fallback dates are derived from the sessions
            // array.
            importConferences(jsonConferences, jsonSessions);
            AppLogger.logDebug("Downloader", "Going for sessions");
            importSessions(jsonSessions);
            AppLogger.logDebug("Downloader", "Going for sessionTypes");
            importSessionTypes(json.getJSONArray("sessionTypes"));
            AppLogger.logDebug("Downloader", "Going for speakers");
            importSpeakers(json.getJSONArray("speakers"));
            AppLogger.logDebug("Downloader", "Going for tracks");
            importTracks(json.getJSONArray("tracks"));
            AppLogger.logDebug("Downloader", "Going for sponsors");
            importSponsors(json.getJSONArray("sponsors"), conferenceId);
            AppLogger.logDebug("Downloader", "Going for sponsor-types");
            importSponsorTypes(json.getJSONArray("sponsor-types"), conferenceId);

            // breaks is the only optional top-level section.
            if (json.has("breaks")) {
                importBreaks(json.getJSONArray("breaks"));
            } else {
                AppLogger.logDebug("Downloader", "No breaks found in JSON's first level");
            }

            // Delete entries that are no longer present in the JSON
            database.deleteIds(sessionIds, "session", "uniqueId");
            // Whatever the import steps did not remove from the lists is no longer in the JSON, so
            // it is deleted here. These deletes run only when every step succeeded.
            database.deleteIds(speakerIds, "speaker", "uniqueId");
            database.deleteIds(sponsorIds, "sponsor", "uniqueId");

            succeeded = true;
        } catch (JSONException e) {
            AppLogger.logError("Downloader", e);
            AppLogger.logCaughtException("Downloader", e);
            // A failed import skips the deletions above, but it still reaches the close below.
            succeeded = false;
        }
        AppLogger.logDebug("Downloader", "closing db");
        database.close();
        AppLogger.logDebug("Downloader", "putJsonInDatabase finished. Saved: " + succeeded);
        return succeeded;
    }
}

/*
 * Typed access to the app's default SharedPreferences, plus a separate private file that maps
 * session ids to comma-separated evaluation answers. Every write uses commit, so a read right
 * after a setter sees the new value. Several setters also copy the value to the crash reporter
 * through AppLogger, and the favourites toggle reports its new state to Analytics. Keys live in
 * Names; each getter supplies a default when its key is absent, which is also the state after
 * clear.
 */
package com.velrovia.apps.android.conference.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

public final class AppPreferences {

    private final SharedPreferences preferences;

    /**
     * Creates a new AppPreferences instance.
     */
    public AppPreferences(Context context) {
        // The default preferences file is shared with any other code that uses PreferenceManager's
        // default, so keys in Names must not clash with theirs.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //
    // Getter section. All getters are grouped here.
    //

    public String getAppToken() {
        // Returns "" when unset, as most string getters here do.
        return preferences.getString(Names.APP_TOKEN_KEY, "");
    }

    public String getConferenceFilter() {
        return preferences.getString(Names.CONFERENCE_FILTER_KEY, "");
    }

    public String getConferenceSelected() {
        // Returns null rather than "" when nothing has been selected, so callers must null-check.
        return preferences.getString(Names.CONFERENCE_SELECTED_KEY, null);
    }

    public String getLanguageFilter() {
        return preferences.getString(Names.LANGUAGE_FILTER_KEY, "");
    }

    public String getLanguages() {
        return preferences.getString(Names.LANGUAGES_KEY, "");
    }

    /**
     * Reads the separate evaluations file, keyed by session id, rather than the default
     * preferences; "" means nothing is stored. The context is a parameter because the instance
     * keeps only the default preferences.
     */
    public String getSessionEvaluation(Context context, String sessionId) {
        return context
                .getSharedPreferences(Names.SESSION_EVALUATIONS_FILE, Context.MODE_PRIVATE)
                .getString(sessionId, "");
    }

    public String getTrackFilter() {
        return preferences.getString(Names.TRACK_FILTER_KEY, "");
    }

    public int getVersion() {
        // -1 marks "no stored version"; isVersionUnset and clearVersion both rely on this value.
        int version = preferences.getInt(Names.VERSION_KEY, -1);
        AppLogger.logDebug("Preferences", "getVersion: " + version);
        return version;
    }

    public boolean isEvaluationSubmittedInServer() {
        return preferences.getBoolean(Names.EVALUATION_SUBMITTED_IN_SERVER_KEY, false);
    }

    public boolean isEvaluationSubmittedLocally() {
        return preferences.getBoolean(Names.EVALUATION_SUBMITTED_LOCALLY_KEY, false);
    }

    public boolean isDeviceJailbroke() {
        return preferences.getBoolean(Names.DEVICE_JAILBROKE_KEY, false);
    }

    public boolean isDownloadFinished() {
        // Defaults to false, so data counts as not downloaded until setDownloadFinished(true) or
        // setDataLoaded(true) is called.
        boolean downloadFinished = preferences.getBoolean(Names.DOWNLOADFINISHED_KEY, false);
        AppLogger.logDebug("Preferences", "isDownloadFinished: " + downloadFinished);
        return downloadFinished;
    }

    public boolean isFirstStart() {
        // Defaults to true, so a fresh install counts as a first start until setFirstStart(false)
        // is called.
        boolean firstStart = preferences.getBoolean(Names.FIRST_START_KEY, true);
        AppLogger.logDebug("Preferences", "isFirstStart: " + firstStart);
        return firstStart;
    }

    public boolean isFirstTimeLaunch() {
        // Also defaults to true, but uses its own key, independent of isFirstStart.
        return preferences.getBoolean(Names.FIRST_TIME_LAUNCH_KEY, true);
    }

    public boolean isCleanedUp() {
        boolean cleanedUp = preferences.getBoolean(Names.CLEANED_UP_SESSIONS_DATABASE_KEY, false);
        AppLogger.logDebug("Preferences", "is SessionsDatabase Clean: " + cleanedUp);
        return cleanedUp;
    }

    public boolean isShowingOnlyFavorites() {
        return preferences.getBoolean(Names.SHOW_ONLY_FAVORITES_KEY, false);
    }

    public boolean isPrivacyAnalytics() {
        // Each privacy flag defaults to false and stays off until its setter stores true.
        return preferences.getBoolean(Names.PRIVACY_ANALYTICS_KEY, false);
    }

    public boolean isPrivacyIssues() {
        return preferences.getBoolean(Names.PRIVACY_ISSUES_KEY, false);
    }

    public boolean isPrivacyNotifications() {
        return preferences.getBoolean(Names.PRIVACY_NOTIFICATIONS_KEY, false);
    }

    public boolean isPrivacySurvey() {
        return preferences.getBoolean(Names.PRIVACY_SURVEY_KEY, false);
    }

    /**
     * True both when no version was ever stored and after clearVersion, because both read back -1.
     */
    public boolean isVersionUnset() {
        return getVersion() == -1;
    }

    //
    // Setter section. All setters are grouped here.
    //

    /**
     * Removes every value from the default preferences, so each getter falls back to its default.
     * The separate session evaluations file is not touched.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }

    /**
     * Two separate edits, each committed on its own; afterwards both evaluation getters read
     * false.
     */
    public void clearEvaluationStatus() {
        preferences.edit().remove(Names.EVALUATION_SUBMITTED_LOCALLY_KEY).commit();
        preferences.edit().remove(Names.EVALUATION_SUBMITTED_IN_SERVER_KEY).commit();
    }

    /**
     * Clears stored session evaluations.
     *
     * @param context The Android context of operation.
     */
    public void clearSessionEvaluations(Context context) {
        // Empties the whole evaluations file, whatever session ids it holds.
        context
                .getSharedPreferences(Names.SESSION_EVALUATIONS_FILE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    public void clearVersion() {
        // Stores -1 instead of removing the key, so setVersion also sets the crash key to -1.
        setVersion(-1);
    }

    /**
     * Overwrites any earlier answers for the same session id; the answer string is stored exactly
     * as passed.
     */
    public void putSessionEvaluation(Context context, String sessionId, String commaSeparatedAnswers) {
        context.getSharedPreferences(Names.SESSION_EVALUATIONS_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(sessionId, commaSeparatedAnswers)
                .commit();
    }

    /**
     * Setters replace any stored value; commit writes to disk on the calling thread before
     * returning.
     */
    public void setAppToken(String value) {
        preferences.edit().putString(Names.APP_TOKEN_KEY, value).commit();
    }

    public void setCleanedUp(boolean value) {
        AppLogger.logDebug("Preferences", "setCleanedUpSessionsDatabase: " + value);
        preferences.edit().putBoolean(Names.CLEANED_UP_SESSIONS_DATABASE_KEY, value).commit();
    }

    public void setConferenceFilter(String value) {
        preferences.edit().putString(Names.CONFERENCE_FILTER_KEY, value).commit();
    }

    public void setConferenceSelected(String value) {
        preferences.edit().putString(Names.CONFERENCE_SELECTED_KEY, value).commit();
    }

    /**
     * Same flag as setDownloadFinished: whether the conference data has been loaded.
     */
    public void setDataLoaded(boolean value) {
        setDownloadFinished(value);
    }

    public void setDownloadFinished(boolean downloadFinished) {
        AppLogger.logDebug("Preferences", "setDownloadFinished: " + downloadFinished);
        preferences.edit().putBoolean(Names.DOWNLOADFINISHED_KEY, downloadFinished).commit();

        // Mirrors the flag to the crash reporter under the same key name, so crash reports carry
        // the current value; the privacy, first-start, device and version setters do the same.
        AppLogger.setCrashKeyBoolean(Names.DOWNLOADFINISHED_KEY, downloadFinished);
    }

    public void setEvaluationSubmittedInServer() {
        preferences.edit().putBoolean(Names.EVALUATION_SUBMITTED_IN_SERVER_KEY, true).commit();
    }

    public void setEvaluationSubmittedLocally() {
        preferences.edit().putBoolean(Names.EVALUATION_SUBMITTED_LOCALLY_KEY, true).commit();
    }

    public void setFirstStart(boolean value) {
        AppLogger.logDebug("Preferences", "setFirstStart: " + value);
        preferences.edit().putBoolean(Names.FIRST_START_KEY, value).commit();

        AppLogger.setCrashKeyBoolean(Names.FIRST_START_KEY, value);
    }

    public void setFirstTimeLaunch(boolean value) {
        preferences.edit().putBoolean(Names.FIRST_TIME_LAUNCH_KEY, value).commit();
    }

    public void setDeviceJailbroke(boolean isJailbroken) {
        preferences.edit().putBoolean(Names.DEVICE_JAILBROKE_KEY, isJailbroken).commit();

        AppLogger.setCrashKeyBoolean(Names.DEVICE_JAILBROKE_KEY, isJailbroken);
    }

    public void setLanguageFilter(String value) {
        preferences.edit().putString(Names.LANGUAGE_FILTER_KEY, value).commit();
    }

    public void setLanguages(String value) {
        preferences.edit().putString(Names.LANGUAGES_KEY, value).commit();
    }

    public void setLastUpdate(String value) {
        preferences.edit().putString(Names.LAST_UPDATE_KEY, value).commit();
    }

    public void setPrivacyAnalytics(boolean value) {
        preferences.edit().putBoolean(Names.PRIVACY_ANALYTICS_KEY, value).commit();

        AppLogger.setCrashKeyBoolean(Names.PRIVACY_ANALYTICS_KEY, value);
    }

    public void setPrivacyIssues(boolean value) {
        preferences.edit().putBoolean(Names.PRIVACY_ISSUES_KEY, value).commit();

        AppLogger.setCrashKeyBoolean(Names.PRIVACY_ISSUES_KEY, value);
    }

    public void setPrivacyNotifications(boolean value) {
        preferences.edit().putBoolean(Names.PRIVACY_NOTIFICATIONS_KEY, value).commit();

        AppLogger.setCrashKeyBoolean(Names.PRIVACY_NOTIFICATIONS_KEY, value);
    }

    public void setPrivacySurvey(boolean value) {
        preferences.edit().putBoolean(Names.PRIVACY_SURVEY_KEY, value).commit();

        AppLogger.setCrashKeyBoolean(Names.PRIVACY_SURVEY_KEY, value);
    }

    public void setTrackFilter(String value) {
        preferences.edit().putString(Names.TRACK_FILTER_KEY, value).commit();
    }

    public void setVersion(int value) {
        // Logs, stores, then mirrors the value as an int crash key; -1 is accepted like any other
        // value.
        AppLogger.logDebug("Preferences", "setVersion: " + value);
        preferences.edit().putInt(Names.VERSION_KEY, value).commit();

        AppLogger.setCrashKeyInt(Names.VERSION_KEY, value);
    }

    //
    // Toggle section. Toggles are just booleans, but with a special setter prefixed with "toggle".
    //

    /**
     * Toggles whether only favorites are shown.
     */
    public void toggleShowingOnlyFavorites() {
        // Reads the current value and writes its negation, so two calls restore the original
        // state; Analytics receives the new value.
        boolean value = !isShowingOnlyFavorites();
        preferences.edit().putBoolean(Names.SHOW_ONLY_FAVORITES_KEY, value).commit();

        Analytics.trackFavouritesState(value);
    }

    /**
     * These strings are what is stored on the device, so renaming a key leaves old values unread
     * and its getter falls back to the default.
     */
    private static class Names {

        private static final String APP_TOKEN_KEY = "app_token";
        private static final String CLEANED_UP_SESSIONS_DATABASE_KEY = "cleaned-up";
        private static final String CONFERENCE_FILTER_KEY = "conference_filter";
        private static final String CONFERENCE_SELECTED_KEY = "conference_selected";
        private static final String DEVICE_JAILBROKE_KEY = "deviceJailbroke";
        private static final String DOWNLOADFINISHED_KEY = "downloadfinished";
        private static final String EVALUATION_SUBMITTED_IN_SERVER_KEY = "evaluation_submitted_in_server";
        private static final String EVALUATION_SUBMITTED_LOCALLY_KEY = "evaluation_submitted_locally";
        private static final String FIRST_START_KEY = "firststart";
        private static final String FIRST_TIME_LAUNCH_KEY = "first_time_launch";
        private static final String LANGUAGE_FILTER_KEY = "language_filter";
        private static final String LANGUAGES_KEY = "languages";
        private static final String LAST_UPDATE_KEY = "last_update";
        private static final String PRIVACY_ANALYTICS_KEY = "privacy_analytics";
        private static final String PRIVACY_ISSUES_KEY = "privacy_issues";
        private static final String PRIVACY_NOTIFICATIONS_KEY = "privacy_notifications";
        private static final String PRIVACY_SURVEY_KEY = "privacy_survey";
        /**
         * A file name, not a key: getSharedPreferences opens a file of this name holding one entry
         * per session id.
         */
        private static final String SESSION_EVALUATIONS_FILE = "session_evaluation_comma_separated";
        private static final String SHOW_ONLY_FAVORITES_KEY = "showing_only_favorites";
        private static final String TRACK_FILTER_KEY = "track_filter";
        private static final String VERSION_KEY = "version";

    }
}

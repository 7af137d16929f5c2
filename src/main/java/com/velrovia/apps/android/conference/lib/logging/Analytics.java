/*
 * Turns UI actions and lifecycle moments into named events and records per-device rows in Parse.
 * Most track* methods build a small string map and pass it to sendEvent. sendEvent stops when the
 * analytics-privacy preference is set and otherwise has sendTrackingEvent merge the five common
 * device and conference fields into the map. trackLegacyEvent is a second path: gated by the
 * issues-privacy preference, it writes a JSON line to Logentries and then also goes through
 * sendEvent. The Parse methods run their queries in the background, do their work in the
 * callbacks, and create rows through ParseHelper when none match.
 */
package com.velrovia.apps.android.conference.lib.logging;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.lib.ConferenceIdentifier;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.util.AppPreferences;
import com.velrovia.apps.android.conference.lib.util.TimeUtil;
import com.velrovia.apps.android.conference.lib.plist.PlistParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logentries.android.logger.LogentriesLogger;

public class Analytics {
    /**
     * Cached conference key, filled on the first getConferenceKey call and shared with AppLogger,
     * NetworkErrorLogger and ParseHelper; while the parser returns null it stays null and the
     * plist is read again on the next call.
     */
    private static String conferenceKey = null;

    public static void trackFilterChoice(boolean showForTrack, String filter)
    {
        // showForTrack true records type "Track" and false records "Conference"; the filter text
        // goes in "value".
        String type = showForTrack ? "Track" : "Conference";
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("value", filter);
        sendEvent("Filter Choice", params);
    }

    public static void trackFloorplanViewed()
    {
        // A fresh mutable map is passed because sendTrackingEvent adds the common fields into it
        // with putAll; an immutable empty map would reject that with
        // UnsupportedOperationException.
        sendEvent("FloorplanViewed", new HashMap<>());
    }

    public static void trackAdClicked(String className, String adTitle)
    {

        // The ad title is recorded as an AdSelectedURLOpened event, in that event's "value" field.
        trackAdSelectedUrlOpened(className, adTitle);
    }

    public static void trackHomeButton(String from)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", from);
        sendEvent("Home Button", params);
    }

    public static void trackMapViewed()
    {

        sendEvent("MapViewed", new HashMap<>());
    }

    public static void trackMenuItemValue(String menuItem)
    {

        trackMenuItemSelected(menuItem);
    }

    public static void trackMenuItemSelected(String menuItem)
    {

        Map<String, String> params = new HashMap<>();
        params.put("value", menuItem);
        sendEvent("MenuItemSelected", params);
    }

    public static void trackPrivacyViewed()
    {

        sendEvent("PrivacyViewed", new HashMap<>());
    }

    public static void trackInstallReferrer(String className, Intent intent)
    {

        // Starts empty so that an intent with neither extra leaves nothing, and the emptiness
        // check below then skips the event.
        String referrer = "";
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (extras.containsKey("utm_source")) {
                    // With utm_source "mail" and referrer "site" the text becomes " Campaign: mail
                    // referrer: site", leading space included.
                    referrer += " Campaign: " + extras.get("utm_source") + " ";
                }
                if (extras.containsKey("referrer")) {
                    referrer += "referrer: " + extras.get("referrer");
                }
            }
        }
        if (!referrer.isEmpty()) {
            trackLegacyEvent(className, "installReferrer", referrer);
        }
    }

    public static void trackFavouritesState(boolean empty)
    {
        // true maps to FavouritesViewed and false to FavouritesUnviewed.
        if (empty) {
            trackFavouritesViewed();
        } else {
            trackFavouritesUnviewed();
        }
    }

    public static void trackSessionDetailViewed(String from, String number)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", from);
        params.put("value", number);
        sendEvent("SessionDetailViewed", params);
    }

    public static void trackSessionDetail(String from, String number)
    {
        trackSessionDetailViewed(from, number);
    }

    public static void trackSessionFavourited(String from)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", from);
        sendEvent("SessionFavourited", params);
    }

    public static void trackSessionUnfavourited(String from)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", from);
        sendEvent("SessionUnfavourited", params);
    }

    public static void trackShareButtonClicked(String from, String link)
    {
        // Shares the click-counting path used for ads, so each share also bumps an
        // AdvertisementCount row keyed by source and link, with event ShareButtonClicked.
        recordAdClick(from, link, "ShareButtonClicked");
    }

    public static void trackSpeakerDetailViewed(String from, String name)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", from);
        params.put("value", name);
        sendEvent("SpeakerDetailViewed", params);
    }

    public static void trackSpeakerDetail(String from, String name)
    {
        trackSpeakerDetailViewed(from, name);
    }

    public static void trackTweetButton(String from, String value)
    {
        trackTweetButtonSelected(value);
    }

    public static void trackTweetButtonSelected(String value)
    {

        Map<String, String> params = new HashMap<>();
        params.put("value", value);
        sendEvent("TweetButtonSelected", params);
    }

    public static void trackTwitterFeedViewed()
    {

        sendEvent("TwitterFeedViewed", new HashMap<>());
    }

    public static void trackActivityEntered(String className, Intent intent)
    {
        // Checked first so that nothing about the activity, not even its intent extras, reaches
        // AppLogger while the issues-privacy preference is set.
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        String extras = describeIntent(intent);
        // Adds the " with " joiner only when there is something to describe; a null intent for
        // class Main gives just "Entered Activity: Main".
        extras = !extras.isEmpty() ? " with " + extras : extras;
        String info = "Entered Activity: " + className + extras;
        AppLogger.logActivityEntered(className, info);
    }

    public static void trackActivityStopped(String className, Intent intent)
    {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
        String extras = describeIntent(intent);
        extras = !extras.isEmpty() ? " with " + extras : extras;
        String info = "Activity stopped: " + className + extras;
        AppLogger.logActivityStopped(className, info);
    }

    /**
     * Looks up this device's AppUser row on the server in the background and reports through one
     * of the two callback methods.
     */
    public static void fetchEvaluationStatus(final EvaluationCallback callback)
    {

        ParseQuery<ParseObject> query = ParseQuery
                .getQuery("AppUser");
        query.whereEqualTo("uniqueDeviceIdentifier",
                MyApp.getInstance().getDeviceInfo());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The ParseException is not inspected; only a non-null row that contains
                // conferenceEvaluation yields onResult, and every other outcome calls
                // onUnavailable.
                boolean evaluated = object != null
                        && object.containsKey("conferenceEvaluation");

                if (evaluated) {
                    boolean done = object
                            .getBoolean("conferenceEvaluation");
                    callback.onResult(done);
                } else {
                    callback.onUnavailable();
                }
            }
        });
    }

    public static void syncFirstRunState(String className,
                                         AppPreferences appPreferences, Intent intent)
    {

        if (appPreferences.isFirstTimeLaunch()) {
            // The flag is cleared before the event is logged, so later launches skip this block.
            appPreferences.setFirstTimeLaunch(false);
            AppLogger.logFirstTimeInstalled(className, "firstTimeInstalled");
        }

        boolean isRooted = new RootDetector().isRooted();
        // Logs only when the live result differs from the stored one: stored false and now rooted
        // stores true and sends deviceJailbroke "1", while an unchanged result sends nothing.
        if (isRooted != appPreferences.isDeviceJailbroke()) {
            appPreferences.setDeviceJailbroke(isRooted);
            AppLogger.logJailbreakStatus(className, isRooted);
        }
    }

    /**
     * Receiver for fetchEvaluationStatus; one of its methods runs per fetch, from the Parse
     * callback.
     */
    public abstract static class EvaluationCallback {
        public abstract void onUnavailable();

        public abstract void onResult(boolean isDone);
    }

    /**
     * Build the device and conference parameters attached to every event.
     *
     * @param deviceId
     *            the deviceId
     * @param deviceName
     *            the device name
     * @param appVersion
     *            the app version
     * @param confKey
     *            the conference key
     * @return a map for inclusion in the event message
     */
    protected static Map<String, String> buildTrackingParams(String deviceId,
                                                             String deviceName, String appVersion,
                                                             String confKey)
    {
        Map<String, String> params = new HashMap<>();
        params.put("uniqueDeviceIdentifier", deviceId);
        params.put("deviceData", deviceName);
        params.put("appVersion", appVersion);
        params.put("conferenceKey", confKey);
        // deviceTime is read at each call, so every event carries the time its map was built.
        params.put("deviceTime", TimeUtil.currentTimestamp());
        return params;
    }

    protected static String getConferenceKey(Resources resources)
    {
        if (conferenceKey == null) {
            conferenceKey = PlistParser.getConferenceKey(resources);
        }
        return conferenceKey;
    }

    /**
     * Add the common tracking parameters to the event parameters.
     *
     * @param eventParams
     *            the event parameters
     */
    private static void sendTrackingEvent(Map<String, String> eventParams)
    {
        MyApp app = MyApp.getInstance();
        // putAll overwrites any caller entry with the same key, so event maps must avoid the five
        // common keys; a two-field event such as SessionDetailViewed ends with seven entries.
        eventParams.putAll(buildTrackingParams(
                app.getDeviceInfo(),
                MyApp.getDeviceName(),
                app.getAppVersion(),
                getConferenceKey(app.getResources())));

        // The threshold counts the merged map: up to five caller fields stay within it, while six
        // or more exceed 10 and produce a verbose note listing the whole map.
        if (eventParams.size() > 10)
            AppLogger.logVerbose(
                    "Tracker",
                    eventParams.size()
                            + " parameters in event. Exceeded limit: "
                            + eventParams);
    }

    /**
     * Unpack a bundle.
     *
     * @param intent
     *            the Intent that started the activity
     * @return some text describing the bundle, if present (or an empty string)
     */
    public static String describeIntent(Intent intent)
    {
        // Prefers the extras bundle's text; an intent without extras falls back to its own
        // toString, and a null intent gives an empty string.
        return intent != null ? (intent.getExtras() != null ? intent
                .getExtras().toString() : intent.toString()) : "";
    }

    /**
     * Joins speaker full names with "&" and no trailing separator: names A, B, C give "A&B&C", one
     * speaker gives just that name, and an empty list gives "".
     */
    public static String buildQueryString(List<Speaker> speakers)
    {
        String query = "";
        for (Speaker speaker : speakers) {
            query += speaker.getFullName();

            if (speakers.indexOf(speaker) < speakers.size() - 1) {
                query += "&";
            }
        }
        return query;
    }

    /**
     * Gated by the issues-privacy preference, it writes a Logentries line first and then sends
     * info as the MESSAGE field through sendEvent, which applies the analytics-privacy check
     * separately, so that flag can stop the second half alone.
     */
    @Deprecated
    protected static void trackLegacyEvent(
            String className, String event, String info)
    {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }
        sendEventToLogentries(className, event, info);

        Map<String, String> params = new HashMap<>();
        params.put("MESSAGE", info);
        sendEvent(event, params);
    }

    private static void sendEvent(String event, Map<String, String> params)
    {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        // Only the analytics-privacy flag is consulted here; the issues-privacy flag governs the
        // Logentries and Crashlytics paths instead.
        if (appPreferences.isPrivacyAnalytics()) {
            return;
        }

        sendTrackingEvent(params);
    }

    private static void sendEventToLogentries(String className, String event, String info)
    {
        AppPreferences appPreferences = new AppPreferences(MyApp.getInstance());
        if (appPreferences.isPrivacyIssues()) {
            return;
        }

        try {
            MyApp myApp = MyApp.getInstance();
            //Logger instance
            LogentriesLogger logger = LogentriesLogger.createInstance(myApp, false, true, false, null, 0, myApp.getBuildInfo(), true);
            // The entry is a JSON object of the common tracking fields plus an "event" key holding
            // event and info joined by "-", e.g. "installReferrer-referrer: site".
            String logMessage = AppLogger.buildLogEntry("event", myApp.getDeviceInfo(),
                    MyApp.getDeviceName(), className, event, info, myApp.getAppVersion(),
                    getConferenceKey(myApp.getResources()));
            logger.log(logMessage);
        }catch(IOException e) {
            // An IOException is written to Logcat and not rethrown to the tracking caller.
            Log.e(className, "Logentries crashes the app with an invalid token", e);
        }
    }

    /**
     * Keeps the local AppUser row for this device current and queues it for upload.
     */
    public static void syncUserDeviceData(final String className)
    {
        ParseQuery<ParseObject> query = ParseQuery
                .getQuery("AppUser");
        // Searches only objects pinned on the device; pinAndSaveEventually pins the row, which
        // lets the next call find and update it instead of creating another.
        query.fromLocalDatastore();
        query.whereEqualTo("uniqueDeviceIdentifier",
                MyApp.getInstance().getDeviceInfo());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                // A missing row and a query error both lead to a new row, so device data is still
                // saved when the local store is empty.
                if (parseObject == null || e != null) {
                    parseObject = ParseHelper.newAppUserObject("AppUser");
                }
                // Device id and name are rewritten on every call, even on an existing row, so the
                // stored values match the current ones.
                parseObject.put("uniqueDeviceIdentifier",
                        MyApp.getInstance().getDeviceInfo());
                parseObject.put("deviceData", MyApp.getDeviceName());

                ParseHelper.pinAndSaveEventually(className, parseObject);
            }
        });
    }

    /**
     * Unlike syncUserDeviceData this queries the server rather than the local store, and saves
     * with saveInBackground, handing the result to the caller's callback.
     */
    public static void markConferenceEvaluated(final SaveCallback callback)
    {
        ParseQuery<ParseObject> query = ParseQuery
                .getQuery("AppUser");
        query.whereEqualTo("uniqueDeviceIdentifier",
                MyApp.getInstance().getDeviceInfo());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                // When no row is found a new AppUser row is created, so the flag is still recorded
                // for a device that has none yet.
                if (parseObject == null || e != null) {
                    parseObject = ParseHelper.newAppUserObject("AppUser");
                }

                parseObject.put("conferenceEvaluation", Boolean.TRUE);
                parseObject.saveInBackground(callback);
            }
        });
    }

    public static void saveSessionRating(final String className,
                                         String number, final String name, final String speaker,
                                         HashMap<Integer, String> ratings, List<String> ratingItems)
    {

        // The id is the conference identifier followed by "-" and the session number, e.g. number
        // "12" appends "-12", the same form toggleSessionFavourite uses.
        String sessionId = ConferenceIdentifier.getIdentifier(MyApp
                .getInstance())
                + "-" + number;

        // Each call creates a new SessionRating row with no lookup, so rating the same session
        // twice stores two rows.
        ParseObject parseObject = ParseHelper
                .newAppUserObject("SessionRating");
        parseObject.put("sessionId", sessionId);
        parseObject.put("sessionName", name);
        parseObject.put("speakerName", speaker);
        // Keys of ratings are indexes into ratingItems and each item name becomes a column: with
        // items Content, Speaker, Comments and ratings {0:"4", 2:"Great"}, Content is stored as
        // the integer 4 and Comments as the text "Great".
        for (Integer index : ratings.keySet()) {
            String item = ratingItems.get(index);
            // The last rating item holds free text, the others numeric ratings
            if (ratingItems.indexOf(item) == ratingItems.size() - 1) {
                parseObject.put(item, ratings.get(index));
            } else {
                // Values for these items must be integer strings; Integer.valueOf throws
                // NumberFormatException otherwise and the save below is never reached.
                parseObject.put(item, Integer.valueOf(ratings.get(index)));
            }
        }
        // saveEventually queues the row until it can be uploaded; errors are only logged.
        parseObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    AppLogger.logCaughtException(className, e);
                }
            }
        });
    }

    public static void trackAdSelectedUrlOpened(String className, String url)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", className);
        params.put("value", url);
        sendEvent("AdSelectedURLOpened", params);
    }

    public static void trackBannerImpression(String className, int noOfDisplayedImages)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", className);
        // The count is stored as a string because every event map holds string values.
        params.put("value", String.valueOf(noOfDisplayedImages));
        sendEvent("BannerImpression", params);
    }

    public static void trackBannerAdOpened(String className, String title)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", className);
        params.put("value", title);
        sendEvent("BannerSelectedAdOpened", params);
    }

    public static void trackBannerUrlOpened(String className, String title)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", className);
        params.put("value", title);
        sendEvent("BannerSelectedURLOpened", params);
    }

    // -- Private records -----------------------------------------------------

    private static void recordAdClick(String className, String link,
                                      final String eventType)
    {
        // A null link becomes "" so the query filter and the stored url field use the same value.
        final String url = link != null ? link : "";
        trackLegacyEvent(className, eventType, url);

        ParseQuery<ParseObject> query = ParseQuery
                .getQuery("AdvertisementCount");
        // Local-only lookup; the pin done by pinAndSaveEventually lets repeated clicks with the
        // same url, class and event find one row and keep counting.
        query.fromLocalDatastore();
        query.whereEqualTo("uniqueDeviceIdentifier",
                MyApp.getInstance().getDeviceInfo());
        query.whereEqualTo("deviceData", MyApp.getDeviceName());
        query.whereEqualTo("url", url);
        query.whereEqualTo("class", className);
        query.whereEqualTo("event", eventType);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                // A new row gets url, class and event here and device id and name from
                // newAppUserObject, so it matches all five query filters next time.
                if (parseObject == null || e != null) {
                    parseObject = ParseHelper.newAppUserObject("AdvertisementCount");
                    parseObject.put("url", url);
                    parseObject.put("class", className);
                    parseObject.put("event", eventType);
                }

                // Adds 1 to clicked, starting from 0 on a new row.
                parseObject.increment("clicked");
                ParseHelper.pinAndSaveEventually(className, parseObject);
            }
        });
    }

    public static void trackSurveyPrompt(String name)
    {
        Map<String, String> params = new HashMap<>();
        params.put("action", name);
        sendEvent("Survey Prompt", params);
    }

    public static void trackConferenceLogoClicked(String className,
                                                  String confWebsite)
    {
        // Counts a logo tap the same way as an ad click, with event ConferenceLogoClicked and the
        // site link as url.
        recordAdClick(className, confWebsite, "ConferenceLogoClicked");
    }

    public static void toggleSessionFavourite(final String className,
                                              String number, final String name, final String speaker,
                                              final boolean isFavourited)
    {
        String sessionId = ConferenceIdentifier.getIdentifier(MyApp
                .getInstance())
                + "-" + number;

        ParseQuery<ParseObject> query = ParseQuery
                .getQuery("SessionFavourite");
        // The server lookup matches on sessionId alone, so one row per session collects the +1 and
        // -1 changes of every device that finds it.
        query.whereEqualTo("sessionId", sessionId);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                if (parseObject == null || e != null) {
                    parseObject = ParseHelper.newAppUserObject("SessionFavourite");
                    parseObject.put("sessionId", sessionId);
                    parseObject.put("sessionName", name);
                    parseObject.put("speakerName", speaker);
                }
                // Favouriting adds 1 and unfavouriting subtracts 1, so state holds a net count,
                // e.g. two favourites and one removal leave 1.
                int state = isFavourited ? 1 : -1;
                // The analytics event is sent inside the query callback, so it fires only after
                // the lookup returns.
                if (!isFavourited) {
                    trackSessionUnfavourited(className);
                } else {
                    trackSessionFavourited(className);
                }

                // The increment is applied to the fetched row, so a new row ends at 1 or -1.
                parseObject.increment("state", state);
                parseObject.saveEventually(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            AppLogger.logCaughtException(className, e);
                        }
                    }
                });
            }
        });
    }

    public static void trackFavouritesUnviewed()
    {
        sendEvent("FavouritesUnviewed", new HashMap<>());
    }

    public static void trackFavouritesViewed()
    {
        sendEvent("FavouritesViewed", new HashMap<>());
    }

    public static void trackFilterClicked(String location)
    {

        Map<String, String> params = new HashMap<>();
        params.put("source", location);
        sendEvent("Filter Clicked", params);
    }

}

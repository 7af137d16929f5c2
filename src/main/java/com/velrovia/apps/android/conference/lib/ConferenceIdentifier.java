package com.velrovia.apps.android.conference.lib;

import android.content.Context;

import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;

/**
 * Names the conference this app is built for, so ids stored on the backend (for example
 * "X-12" for session 12) do not clash between conferences.
 */
public class ConferenceIdentifier {

    /**
     * The conference_unique_id of the initialisation plist, or "" when it is missing.
     */
    public static String getIdentifier(Context context) {
        return ConfAppPlistParser.getConferenceUniqueId(context.getResources());
    }
}

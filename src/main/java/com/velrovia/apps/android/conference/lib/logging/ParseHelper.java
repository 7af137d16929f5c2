/*
 * Creates Parse rows stamped with this device's identity and conference, and pins them locally
 * before queuing the upload so local queries can find them while the upload waits.
 */
package com.velrovia.apps.android.conference.lib.logging;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.lib.MyApp;

public class ParseHelper {
    public static ParseObject newAppUserObject(String className) {
        ParseObject parseObject = new ParseObject(className);
        parseObject.put("uniqueDeviceIdentifier",
                MyApp.getInstance().getDeviceInfo());
        parseObject.put("deviceData", MyApp.getDeviceName());
        parseObject.put("deviceType", "Android");
        parseObject.put("conferenceKey", Analytics.getConferenceKey(MyApp.getInstance().getResources()));
        return parseObject;
    }

    public static void pinAndSaveEventually(final String className, final ParseObject parseObject) {
        try {
            // The pin runs first and synchronously, placing the row in the local datastore that
            // Analytics queries with fromLocalDatastore; a ParseException here skips the upload
            // entirely.
            parseObject.pin();
            parseObject.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        // Upload failures arrive later on the callback and are sent as error log
                        // lines naming the Parse class, e.g. "For class AppUser: " followed by the
                        // message.
                        String message = "For class "
                                + parseObject.getClassName() + ": "
                                + e.getMessage();
                        AppLogger.sendErrorLog(className, message);
                    }
                }
            });
        } catch (ParseException e) {
            AppLogger.logCaughtException(className, e);
        }
    }
}

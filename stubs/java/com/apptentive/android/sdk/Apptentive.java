// Stand-in for the Apptentive Android SDK (hosted in-app surveys): the SDK and its service are
// not available here. Every non-empty event has a survey; engaging one shows it and the user
// completes it at once. Answers reach the callbacks on the main thread, as with the SDK.
package com.apptentive.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

public class Apptentive {

    private static final String TAG = "Apptentive";

    private static OnSurveyFinishedListener surveyFinishedListener;

    public interface BooleanCallback {
        void onFinish(boolean result);
    }

    public static void setOnSurveyFinishedListener(OnSurveyFinishedListener listener) {
        surveyFinishedListener = listener;
    }

    public static void queryCanShowInteraction(String event, final BooleanCallback callback) {
        final boolean canShow = canShow(event);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(canShow);
            }
        });
    }

    public static void engage(Context context, String event) {
        engage(context, event, null);
    }

    /**
     * Reports whether the survey was shown, then, when it was, tells the registered listener that
     * it was completed.
     */
    public static void engage(Context context, final String event, final BooleanCallback callback) {
        final boolean shown = canShow(event);
        Log.i(TAG, "engage " + event + ", survey shown: " + shown);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish(shown);
                }
                if (shown && surveyFinishedListener != null) {
                    surveyFinishedListener.onSurveyFinished(true);
                }
            }
        });
    }

    private static boolean canShow(String event) {
        return event != null && !event.isEmpty();
    }
}

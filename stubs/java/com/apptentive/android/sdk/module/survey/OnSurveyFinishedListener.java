// Stand-in for the Apptentive Android SDK's survey listener: the SDK and its hosted survey
// service are not available here; see com.apptentive.android.sdk.Apptentive.
package com.apptentive.android.sdk.module.survey;

public interface OnSurveyFinishedListener {
    void onSurveyFinished(boolean completed);
}

/*
 * Maps the session rating questions listed in the plist to string resource ids and keeps them in a
 * static list, which later calls return without reading the plist again. A question with no
 * matching string is reported as a content error and left out, so the list can be shorter than the
 * question list.
 */
package com.velrovia.apps.android.conference.lib.util.evaluation;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.logging.ErrorReporter;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;

import java.util.ArrayList;
import java.util.List;

public class EvaluationHelper {

	private static List<Integer> resourceIds = new ArrayList<>();

	private static void loadResourceIds(Resources resources, String packageName) {
		for (String ratingQuestion : ConfAppPlistParser.getSessionRatingQuestions(resources)) {
			int resourceId = getResourceId(ratingQuestion, resources, packageName);
			if (resourceId != 0) {
				resourceIds.add(resourceId);
			} else {
				ErrorReporter.logContentException("EvaluationHelper", new ErrorReporter.ContentException("No string found for " + ratingQuestion));
			}
		}
	}

	public static List<Integer> getResourceIds(Resources resources, String packageName) {
		// An empty list triggers another load on the next call. Every caller gets the same list
		// instance, so a change made by one caller is seen by all.
		if (resourceIds.isEmpty()) {
			loadResourceIds(resources, packageName);
		}
		return resourceIds;
	}

	private static int getResourceId(String resourceName, Resources resources, String packageName) {
		return resources.getIdentifier(resourceName, "string", packageName);
	}
}

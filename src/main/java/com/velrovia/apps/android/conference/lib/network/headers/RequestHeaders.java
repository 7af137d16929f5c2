/*
 * Lazily builds and caches the userid and apptoken header map from the plist parser; after the
 * first call every caller gets the same map and the Resources argument is ignored.
 */
package com.velrovia.apps.android.conference.lib.network.headers;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {

	private static Map<String, String> cachedHeaders;
	
	public static Map<String, String> getHeaders(Resources resources) {
		if (cachedHeaders == null) {
			return buildHeaders(ConfAppPlistParser.getPetrolUserId(resources), ConfAppPlistParser.getPetrolAppToken(resources));	
		}
		return cachedHeaders;
	}

	private static Map<String, String> buildHeaders(String petrolUserId, String petrolAppToken) {
		if (cachedHeaders == null) {
			// Created once and shared by all callers, so a change made by one caller is seen by
			// every later request.
			cachedHeaders = new HashMap<String, String>();
			cachedHeaders.put("userid", petrolUserId);
			cachedHeaders.put("apptoken", petrolAppToken);
		}		
				
		return cachedHeaders;
	}

}

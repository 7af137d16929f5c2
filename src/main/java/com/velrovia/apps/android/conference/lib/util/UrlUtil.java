/*
 * Finds URLs in text and treats null, "null" and empty strings alike as no value.
 */
package com.velrovia.apps.android.conference.lib.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {

	public static String extractLastValidUrl(String linkText) {
		String[] words = linkText.split("\\s+");
		String lastUrl = "";
		for (String s : words) {
			try {
				lastUrl = new URL(s).toString();
			} catch (MalformedURLException e) {
				System.out.print(s + " ");
			}
		}
		return lastUrl;
	}

	public static boolean hasValue(String text){
		return text !=null && !"null".equals(text) && !text.isEmpty();
	}

}

package com.velrovia.apps.android.conference.lib.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {

	public static String extractLastValidUrl(String linkText) {
		String[] word = linkText.split("\\s+");
		String returnString = "";
		for (String s : word) {
			try {
				URL url = new URL(s);
				returnString = url.toString();
			} catch (MalformedURLException e) {
				System.out.print(s + " ");
			}
		}
		return returnString;
	}

	public static boolean hasValue(String text){
		// The literal string "null" counts as having no value.
		return text !=null && !"null".equals(text) && !text.isEmpty();
	}

}

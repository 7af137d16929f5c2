/*
 * Wraps the dd-plist XML parser: parsePlist turns a stream into a tree, asDictRoot keeps that tree
 * only if its root is a dictionary, and the getters pull typed values out of it. The stream-based
 * getters parse the whole stream themselves and read from the general_initialisation dictionary.
 * Missing or mistyped values fall back to defaults instead of failing: "" for strings, -1 for
 * getIntValue and false for parseBoolean.
 */
package com.velrovia.apps.android.conference.lib.plist;

import android.content.res.Resources;
import android.util.Log;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class PlistParser {
	
	private static final String LOG_TAG = "PlistParser";
	
	
	/**
	 * Accepts only an NSNumber of boolean type, so a numeric 1 or the string "true" is logged and
	 * read as false.
	 */
	public static boolean parseBoolean(NSObject pListObject) {
		if (pListObject == null) {
			Log.e(LOG_TAG, "pListObject is null");
			return false;
		}

		if (!(pListObject instanceof NSNumber) || !((NSNumber) pListObject).isBoolean()) {
			Log.e(LOG_TAG, pListObject + " is neither TRUE nor FALSE.");
			return false;
		}

		return ((NSNumber) pListObject).boolValue();
	}
	

	/**
	 * Returns the int stored under pListCheckName in general_initialisation, so a stored 2 gives
	 * 2. It returns -1 when the root or general_initialisation is absent, or when the key is
	 * missing.
	 */
	public static int getIntValue(InputStream stream,
			String pListCheckName) {
		NSObject pListObject = asDictRoot(parsePlist(stream));

		if (pListObject != null) {
			NSDictionary initialisationDict = (NSDictionary) pListObject;
			Map<String, NSObject> elements = initialisationDict.getHashMap();
			if (elements.containsKey("general_initialisation")) {
				NSObject generalNumberObject = elements
						.get("general_initialisation");
				NSNumber nsNumber = (NSNumber) ((NSDictionary) generalNumberObject)
						.objectForKey(pListCheckName);
				if (nsNumber != null) {
					return nsNumber.intValue();
				}
			}
		}

		return -1;
	}

	/**
	 * Unlike getIntValue there is no default here, so the argument must be an NSNumber.
	 */
	public static int getInt(NSObject pListObject) {
		return ((NSNumber) pListObject).intValue();
	}

	
	/**
	 * Parses the stream and looks up pListCheckName inside general_initialisation, returning ""
	 * when the value is absent or empty.
	 */
	public static String getGeneralString(InputStream stream,
			String pListCheckName) {

		NSObject pListObject = asDictRoot(parsePlist(stream));
		return getValueFromDict(pListObject, pListCheckName,
				"general_initialisation");
	}
	
	
	public static String getConferenceKey(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return getGeneralString(stream, "conference_key");
	}
	
	
	/**
	 * getDictString already returns "" instead of null, so every failure path ends in the log line
	 * and a "" result. Unlike getStringValue, the text is not trimmed.
	 */
	private static String getValueFromDict(NSObject pListDict, String pListCheckName, String pListRootNameKey) {

		if (pListDict != null) {
			NSDictionary initialisationDict = (NSDictionary) pListDict;

			Map<String, NSObject> elements = initialisationDict.getHashMap();
			if (elements.containsKey(pListRootNameKey)) {
				NSObject generalStringObject = elements
						.get(pListRootNameKey);
				String result = getDictString(generalStringObject,
						pListCheckName);
				
				if (result != null) {
					if(!result.isEmpty()){
						return result;
					}
				}
			}
		}
		
		AppLogger.logInfo(LOG_TAG, "No element found for " + pListCheckName + " in " + pListRootNameKey);
		
		return "";
	}
	
	
	/**
	 * The stream is closed only when reading finishes without an exception. After a logged failure
	 * the result is null; a failure to close still returns the parsed plist.
	 */
	public static NSObject parsePlist(InputStream fileStream) {

		NSObject parsedList = null;

		try {
			parsedList = XMLPropertyListParser.parse(fileStream);

			if (fileStream != null) {
				fileStream.close();
			}

		} catch (ParserConfigurationException | SAXException | PropertyListFormatException e1) {

			AppLogger.logCaughtException(LOG_TAG, e1);

		} catch (IOException e2) {

			AppLogger.logCaughtException(LOG_TAG, e2);

		}

		return parsedList;
	}

	
	/**
	 * Reads an untrimmed string from a dictionary. A non-dictionary container, a missing key or
	 * empty text gives "".
	 */
	public static String getDictString(NSObject pListObject, String keyName) {
		if (pListObject instanceof NSDictionary) {
			NSDictionary nsDict = (NSDictionary) pListObject;
			NSString nsString = (NSString) nsDict.objectForKey(keyName);

			if (nsString != null) {
				String result = nsString.getContent();
				if (result != null) {
					if (!result.isEmpty()) {
						return result;
					}
				}
			}
		}

		return "";
	}
	
	
	/**
	 * A null input also fails the instanceof test, so a failed parse comes back as null.
	 */
	public static NSObject asDictRoot(NSObject parsedPListElements) {
		if (!(parsedPListElements instanceof NSDictionary)) {
			return null;
		} else {
			return parsedPListElements;
		}
	}
	
	/**
	 * Trims the content, so "  FF8800 " gives "FF8800", and text of only spaces trims to "".
	 * Non-strings and empty text give "".
	 */
	public static String getStringValue(NSObject pListObject) {
		if (pListObject instanceof NSString) {
			String result = ((NSString) pListObject).getContent();
			if (result != null) {
				if (!result.isEmpty()) {
					return result.trim();
				}
			}
		}

		return "";
	}

}

package com.velrovia.apps.android.conference.lib.plist;

import android.content.res.Resources;
import android.util.Log;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import d.d.a.b.a.b_2;
import d.d.a.b.a.c_2;
import d.d.a.b.a.d.d_2;
import d.d.a.b.a.d.f_2;
import d.d.a.b.a.d.g_2;
import d.d.a.b.a.d.h_2;
import d.d.a.b.a.d.i_2;
import d.d.a.b.a.d.k;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Static helpers over the parsed plist. Value lookups read from the "general_initialisation"
 * dictionary.
 */
public class PlistParser {
	
	private static final String LOG_TAG = "PlistParser";
	
	
	/**
	 * null and non-boolean values both yield false, so absence cannot be told apart from an
	 * explicit false.
	 */
	public static boolean parseBoolean(h_2 pListObject) {
		if (pListObject == null) {
			Log.e(LOG_TAG, "pListObject is null");
			return false;
		}

		boolean isTrue = pListObject.c().equals(i_2.TRUE);
		boolean isFalse = pListObject.c().equals(i_2.FALSE);
		if (!isTrue && !isFalse) {
			Log.e(LOG_TAG, pListObject + " is neither TRUE nor FALSE.");
			return false;
		}

		return isTrue;
	}
	

	/**
	 * Returns -1 for a missing key, so a stored -1 cannot be distinguished from absence.
	 */
	public static int getIntValue(InputStream stream,
			String pListCheckName) {
		g_2 pListObject = asDictRoot(parsePlist(stream));

		if (pListObject != null) {
			d_2 initialisationDict = (d_2) pListObject
					.e();
			Map<String, h_2> elements = initialisationDict.l();
			if (elements.containsKey("general_initialisation")) {
				h_2 generalNumberObject = elements
						.get("general_initialisation");
				f_2 nsNumber = ((d_2) generalNumberObject)
						.p(pListCheckName);
				if (nsNumber != null) {
					return nsNumber.l();
				}
			}
		}

		return -1;
	}

	/**
	 * A null Integer maps to 0.
	 */
	public static int getInt(h_2 pListObject) {
		f_2 nsNumber = (f_2) pListObject;
		Integer integer = nsNumber.l();
		if (integer != null) {
			return integer.intValue();
		}

		return 0;
	}

	
	/**
	 * Never null: a missing or empty value gives "".
	 */
	public static String getGeneralString(InputStream stream,
			String pListCheckName) {

		g_2 pListObject = asDictRoot(parsePlist(stream));
		return getValueFromDict(pListObject, pListCheckName,
				"general_initialisation");
	}
	
	
	public static String getConferenceKey(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		String apptentiveAppKey = PlistParser.getGeneralString(stream, "conference_key");
		
		return apptentiveAppKey;
	}
	
	
	private static String getValueFromDict(g_2 pListDict, String pListCheckName, String pListRootNameKey) {

		if (pListDict != null) {
			d_2 initialisationDict = (d_2) pListDict
					.e();

			Map<String, h_2> elements = initialisationDict.l();
			if (elements.containsKey(pListRootNameKey)) {
				h_2 generalStringObject = elements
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
	 * the handler's result is still returned.
	 */
	public static g_2 parsePlist(InputStream fileStream) {

		c_2 pListReader = new c_2();
		pListReader.d(new b_2());

		try {
			pListReader.e(fileStream);

			if (fileStream != null) {
				fileStream.close();
			}

		} catch (IllegalStateException e1) {

			AppLogger.logCaughtException(LOG_TAG, e1);

		} catch (IOException e2) {

			AppLogger.logCaughtException(LOG_TAG, e2);

		}

		b_2 plistHandler = (b_2) pListReader.a();
		g_2 parsedList = plistHandler.a();

		return parsedList;
	}

	
	/**
	 * Returns "" for a non-dictionary or missing key. Unlike getStringValue, the result is not
	 * trimmed.
	 */
	public static String getDictString(h_2 pListObject, String keyName) {
		if (pListObject.c().equals(i_2.DICT)) {
			d_2 nsDict = (d_2) pListObject;
			k nsString = nsDict.n(keyName);

			if (nsString != null) {
				String result = nsString.l();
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
	 * Callers rely on null here to skip all lookups when the root element is not a dictionary.
	 */
	public static g_2 asDictRoot(g_2 parsedPListElements) {
		if (parsedPListElements == null
				|| parsedPListElements.e().c() != i_2.DICT) {
			return null;
		} else {
			return parsedPListElements;
		}
	}
	
	/**
	 * Returns the trimmed string, or "" for null, non-string or empty input. A whitespace-only
	 * value becomes "".
	 */
	public static String getStringValue(h_2 pListObject) {
		if (pListObject != null && pListObject.c().equals(i_2.STRING)) {
			String result = ((k) pListObject).l();
			if (result != null) {
				if (!result.isEmpty()) {
					return result.trim();
				}
			}
		}

		return "";
	}

}

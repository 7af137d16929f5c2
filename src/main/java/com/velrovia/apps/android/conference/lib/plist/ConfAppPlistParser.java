/*
 * Reads conference settings from the bundled initialisation plist resource and turns them into app
 * values: banners, the ticket button, language names and icons, session-rating questions,
 * conference selections, colours and plain strings. Every public method opens the raw resource
 * again and parses it through PlistParser, so no parsed tree is kept between calls. Only the two
 * colour values are cached, in static fields. Failed lookups log and return null, an empty list or
 * the PlistParser default, so callers must handle those results. Banner links depend on
 * getConferenceUtm, and getApptentiveEventId asks hasConferenceSelections which part of the plist
 * to read.
 */
package com.velrovia.apps.android.conference.lib.plist;

import android.content.res.Resources;
import android.graphics.Color;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.util.KeyValuePair;
import com.velrovia.apps.android.conference.lib.util.NamedFlag;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerRotator;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfAppPlistParser {

	// -1 means the colour has not been read from the plist yet
	private static int tintColorCache = -1;
	/**
	 * Shared by every caller in the process; once set, later getTextColor calls skip reading the
	 * plist.
	 */
	private static int textColorCache = -1;
	
	
	/**
	 * Looks up key in the languages dictionary and builds a pair from its name, icon1 and icon2,
	 * in that order. All three must exist and be non-empty after trimming, because getStringValue
	 * trims and maps non-strings to "". Otherwise, or when the key or the languages dictionary is
	 * absent, it logs and returns null.
	 */
	private static KeyValuePair findLanguage(Resources resources, String key) {
		NSObject parsedPlist = PlistParser
				.asDictRoot(PlistParser.parsePlist(
						resources.openRawResource(R.raw.initialisation)));
		Map<String, NSObject> languageElements = getLanguages(parsedPlist);
		
		if (languageElements != null && languageElements.containsKey(key)) {
			NSObject languageObject = languageElements.get(key);
			if (languageObject instanceof NSDictionary) {
				NSDictionary dict = (NSDictionary) languageObject;
				Map<String, NSObject> values = dict.getHashMap();

				String name = PlistParser.getStringValue(values
						.get("name"));
				String icon1 = PlistParser.getStringValue(values
						.get("icon1"));
				String icon2 = PlistParser.getStringValue(values
						.get("icon2"));

				// Presence is checked after reading because getStringValue turns a missing entry
				// into "" rather than failing.
				if (values.containsKey("name")
						&& values.containsKey("icon1")
						&& values.containsKey("icon2")) {
					if (!name.isEmpty() && !icon1.isEmpty()
							&& !icon2.isEmpty()) {
						return new KeyValuePair(name, icon1, icon2);
					}
				}
			}
		}
		
		AppLogger.logDebug(ConfAppPlistParser.LOG_TAG,
				"PlistLanguage is empty");
		
		return null;
	}

	
	/**
	 * Returns the map under the top-level languages key. It logs and returns null when the root is
	 * null, the key is missing or its value is not a dictionary.
	 */
	private static Map<String, NSObject> getLanguages(NSObject pListDict) {
		if (pListDict != null) {
			NSDictionary initialisationDict = (NSDictionary) pListDict;

			Map<String, NSObject> elements = initialisationDict.getHashMap();
			if (elements.containsKey("languages")) {
				NSObject languagesObject = elements.get("languages");
				if (languagesObject instanceof NSDictionary) {
					return ((NSDictionary) languagesObject).getHashMap();
				}
			}
		}

		AppLogger.logDebug(LOG_TAG, "PlistLanguage list is empty");

		return null;
	}

	
	/**
	 * Builds one rotator entry from a banner dictionary. adBannerImage, adFullImage and adLink
	 * must all be present and the banner image non-empty; the full image and link may be empty.
	 * disappearOnConferenceStart falls back to false when absent or not a boolean, since
	 * parseBoolean returns false then.
	 */
	private static BannerRotator.BannerEntry parseBanner(Map<String, NSObject> values, String utm) {
		String entryImageUrl = PlistParser.getStringValue(values
				.get("adBannerImage"));
		
		String entryLargeImageUrl = PlistParser.getStringValue(values
				.get("adFullImage"));
		
		Integer index = PlistParser
				.getInt(values.get("index"));
		
		String entryLinkUrl = PlistParser.getStringValue(values
				.get("adLink"));
		
		// Banner 1 and banners above index 10 get the UTM parameters appended
		if((index == 1) || (index > 10)){
			// Example: with index 1 or 11, link L becomes L followed by utm, while index 5 keeps L
			// unchanged. When conference_utm is missing, utm is "" and the link is unchanged
			// either way.
			entryLinkUrl += utm;
		}
		
		boolean disappearsOnConferenceStart = PlistParser
				.parseBoolean(values
						.get("disappearOnConferenceStart"));

		if (values.containsKey("adBannerImage")
				&& values.containsKey("adFullImage")
				&& values.containsKey("adLink")) {
			if (!entryImageUrl.isEmpty()) {
				return new BannerRotator.BannerEntry(entryImageUrl,
						entryLinkUrl, entryLargeImageUrl,
						disappearsOnConferenceStart);
			}
		}

		AppLogger.logInfo(LOG_TAG, "PlistBanner is incomplete in Plist: "
				+ entryImageUrl + "-" + entryLargeImageUrl + "-" + entryLinkUrl);

		return null;
	}
	
	private static final String LOG_TAG = "ConfAppPlistParser";

	/**
	 * Reads the utm suffix with a second parse of the same resource, then collects banners from
	 * the advertisements array.
	 */
	public static List<BannerRotator.BannerEntry> getBanners(Resources resources) {
		NSObject parsedPlist = PlistParser.asDictRoot(PlistParser.parsePlist(
				resources.openRawResource(R.raw.initialisation)));
		String utm = getConferenceUtm(resources);
		return parseBanners(parsedPlist, "advertisements", utm);
	}

	/**
	 * Walks the named array and skips elements that are not dictionaries and banners that
	 * parseBanner rejects. The result keeps plist order and may be empty, but it is never null.
	 */
	private static List<BannerRotator.BannerEntry> parseBanners(NSObject pListDict, String pListRootNameKey, String utm) {

		List<BannerRotator.BannerEntry> bannerList = new ArrayList<BannerRotator.BannerEntry>();
		if (pListDict != null) {

			NSDictionary initialisationDict = (NSDictionary) pListDict;
			NSArray bannersList = (NSArray) initialisationDict.objectForKey(pListRootNameKey);

			for (NSObject nsBanner : bannersList.getArray()) {
				if (nsBanner instanceof NSDictionary) {
					NSDictionary nsDict = (NSDictionary) nsBanner;
					BannerRotator.BannerEntry banner = parseBanner(nsDict.getHashMap(), utm);
					if (banner != null) {
						bannerList.add(banner);
					}
				}
			}
		}

		if (bannerList.isEmpty()) {
			AppLogger.logDebug(LOG_TAG, "PlistBanners list is empty");
		}

		return bannerList;
	}

	
	/**
	 * Like the other single-value getters here, this returns the general_initialisation value or
	 * "" when it is missing.
	 */
	public static String getPetrolAppToken(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getGeneralString(stream, "petrol_app_token");
	}
	
	
	public static String getPetrolUserId(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getGeneralString(stream, "petrol_user_id");
	}
	
	/**
	 * With no selected conference, or when the plist has no conference_selections entries, the
	 * event comes from general_initialisation; otherwise it comes from the matching selection
	 * entry. hasConferenceSelections opens and parses its own copy of the resource, so stream is
	 * still unread when either branch consumes it.
	 */
	public static String getApptentiveEventId(Resources resources, String selectedConference) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		if(selectedConference == null || !hasConferenceSelections(resources)) {
			return PlistParser.getGeneralString(stream, "apptentive_event_survey");
		} else {
			Map<String, String> pListSelectedConference = parseConferenceSelection(stream, selectedConference);
			// A matched entry always puts conf_sel_event into the map, so a missing plist value
			// yields "" here. The warning and null path only runs when no entry matched.
			if(pListSelectedConference == null || !pListSelectedConference.containsKey("conf_sel_event")) {
				AppLogger.logWarning(LOG_TAG, "Apptentive Event not found for conference " + selectedConference);
				return null;
			}
			
			return pListSelectedConference.get("conf_sel_event");
		}
	}
	
	/**
	 * Does the same lookup as the selection branch of getApptentiveEventId, but reads conf_sel_id.
	 */
	public static String getConferenceId(Resources resources, String selectedConference) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		Map<String, String> pListSelectedConference = parseConferenceSelection(stream, selectedConference);
		if(pListSelectedConference == null || !pListSelectedConference.containsKey("conf_sel_id")) {
			AppLogger.logWarning(LOG_TAG, "Conf Id not found for conference " + selectedConference);
			return null;
		}
		
		return pListSelectedConference.get("conf_sel_id");
	}
	
	/**
	 * Scans conference_selections for entries whose trimmed conf_sel_name exactly equals
	 * selectedConference, and copies name, id and event into a new map. When several entries
	 * match, later ones overwrite earlier ones. No match gives an empty map, never null.
	 */
	private static Map<String, String> parseConferenceSelection(InputStream fileStream, String selectedConference) {
		NSObject plistConferences = PlistParser.asDictRoot(PlistParser.parsePlist(fileStream));
		Map<String, String> parsedStream = new HashMap<String, String>();
		
		if (plistConferences != null) {
			
			NSDictionary initialisationDict = (NSDictionary) plistConferences;
			NSArray confArray = (NSArray) initialisationDict.objectForKey("conference_selections");

			for (NSObject conf : confArray.getArray()) {
				if (conf instanceof NSDictionary) {
					NSDictionary nsDict = (NSDictionary) conf;
					Map<String, NSObject> values = nsDict.getHashMap();
					String confName = PlistParser.getStringValue(values.get("conf_sel_name"));
					if(confName != null && confName.equals(selectedConference)) {
						parsedStream.put("conf_sel_name", confName);
						parsedStream.put("conf_sel_id", PlistParser.getStringValue(values.get("conf_sel_id")));
						parsedStream.put("conf_sel_event", PlistParser.getStringValue(values.get("conf_sel_event")));
					}
				}
			}
		}

		if (parsedStream.isEmpty()) {
			AppLogger.logDebug(LOG_TAG, "pListConferences list is empty");
		}

		return parsedStream;
	}
	
	
	/**
	 * The colour is expected without a leading '#', so FF8800 becomes #FF8800 for
	 * Color.parseColor. The parsed value then stays in textColorCache for the rest of the process.
	 */
	public static int getTextColor(Resources resources) {
		if (textColorCache == -1) {
			String textColorString = PlistParser.getGeneralString(
					resources.openRawResource(R.raw.initialisation),
					"conference_text_color");
			
			textColorCache = Color.parseColor("#" + textColorString);
		}
		
		return textColorCache;
	}
	
	public static String getTimeZone(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getGeneralString(stream, "time_zone");
	}
	
	/**
	 * Uses the same caching scheme as getTextColor, reading conference_tint_color into
	 * tintColorCache.
	 */
	public static int getTintColor(Resources resources) {
		if (tintColorCache == -1) {
			String tintColorString = PlistParser.getGeneralString(
					resources.openRawResource(R.raw.initialisation), 
					"conference_tint_color");
			
			tintColorCache = Color.parseColor("#" + tintColorString);
		}
		
		return tintColorCache;
	}
	
	
	public static String getConferenceUniqueId(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getGeneralString(stream, "conference_unique_id");
	}
	
	/**
	 * Boxes the int from getIntValue, so a missing key gives -1, not null.
	 */
	public static Integer getDefaultSelectedIndex(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getIntValue(stream, "conference_default_selected_index");
	}
	
	public static String getConferenceJsonUrl(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getGeneralString(stream, "conference_json_url");
	}
	
	/**
	 * Returns getValue of the pair that findLanguage built from name, icon1 and icon2, or null
	 * when the language entry is missing or incomplete.
	 */
	public static String getLanguageIcon(Resources resources, String selectedLanguage) {
		KeyValuePair language = findLanguage(resources, selectedLanguage);
		
		if(language != null) {
			return language.getValue();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns getKey of that same pair, or null when findLanguage found no complete entry.
	 */
	public static String getLanguageName(Resources resources, String selectedLanguage) {
		KeyValuePair language = findLanguage(resources, selectedLanguage);
		
		if(language != null) {
			return language.getKey();
		} else {
			return null;
		}
	}
	
	
	/**
	 * Returns the trimmed question text. It logs and returns null when the key is absent, the text
	 * is empty or the value is not a string.
	 */
	private static String parseQuestion(Map<String, NSObject> values) {
		String question = "";
		if (values.containsKey("question")) {
			question = PlistParser.getStringValue(values.get("question"));
			if(!question.isEmpty()) {
				return question;
			}
		} 
		
		AppLogger.logInfo(LOG_TAG,
				"PlistQuestion is incomplete in Plist.");
		
		return null;
	}

	
	/**
	 * Collects questions from the session_ratings array in plist order, skipping non-dictionary
	 * elements and entries that parseQuestion rejects. The list may be empty but is never null.
	 */
	public static List<String> getSessionRatingQuestions(Resources resources) {
		
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		List<String> questions = new ArrayList<String>();

		NSObject parsedPlist = PlistParser.asDictRoot(PlistParser
				.parsePlist(stream));
		
		if (parsedPlist != null) {
			NSDictionary initialisationDict = (NSDictionary) parsedPlist;
			NSArray questionsArray = (NSArray) initialisationDict.objectForKey("session_ratings");
			
			for (NSObject question : questionsArray.getArray()) {
				if (question instanceof NSDictionary) {
					String foundQuestion = parseQuestion(((NSDictionary) question).getHashMap());
					if(foundQuestion != null) {
						questions.add(foundQuestion);
					}
				}
			}
		}
		
		if (questions.isEmpty()) {
			AppLogger.logDebug(LOG_TAG,
					"PlistQuestions list is empty");
		}

		return questions;
	}
	
	
	/**
	 * Returns "" when the key is absent, which makes the suffix append in parseBanner a no-op.
	 */
	public static String getConferenceUtm(Resources resources) {
		InputStream stream = resources.openRawResource(R.raw.initialisation);
		
		return PlistParser.getGeneralString(stream, "conference_utm");
	}
	
	
	/**
	 * True only when the root is a dictionary and conference_selections is present with at least
	 * one element.
	 */
	public static boolean hasConferenceSelections(Resources resources) {
		NSObject plistConferences = PlistParser.asDictRoot(PlistParser.parsePlist(resources.openRawResource(R.raw.initialisation)));
		
		if (plistConferences != null) {
			NSDictionary initialisationDict = (NSDictionary) plistConferences;
			NSArray confArray = (NSArray) initialisationDict.objectForKey("conference_selections");
			
			if(confArray != null && confArray.count() != 0) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Requires a non-empty ticket_button_url. The disappear flag falls back to false when absent
	 * or not a boolean.
	 */
	private static NamedFlag parseTicket(Map<String, NSObject> values) {
		String url = PlistParser.getStringValue(values
				.get("ticket_button_url"));

		boolean disappearsOnConferenceStart = PlistParser
				.parseBoolean(values
						.get("ticket_button_disappear_on_conference_start"));

		if (values.containsKey("ticket_button_url")) {
			if (!url.isEmpty()) {
				return new NamedFlag(url, disappearsOnConferenceStart);
			}
		}

		AppLogger.logInfo(LOG_TAG, "PlistTicket is incomplete in Plist: "
				+ url);

		return null;
	}

	/**
	 * Reads the top-level ticket dictionary and returns its parsed button. It logs and returns
	 * null when the root, the ticket entry or a usable url is missing.
	 */
	private static NamedFlag parseTicketSection(NSObject pListDict,
			String pListRootNameKey) {

		if (pListDict != null) {
			NSDictionary initialisationDict = (NSDictionary) pListDict;

			Map<String, NSObject> elements = initialisationDict.getHashMap();
			if (elements.containsKey("ticket")) {
				NSObject ticketObject = elements.get("ticket");

				if (ticketObject instanceof NSDictionary) {
					NSDictionary nsDict = (NSDictionary) ticketObject;
					NamedFlag ticket = parseTicket(nsDict.getHashMap());
					if (ticket != null) {
						return ticket;
					}
				}
			}
		}

		AppLogger.logDebug(LOG_TAG, "PlistTicket list is empty");

		return null;
	}

	/**
	 * Parses a fresh copy of the resource on every call.
	 */
	public static NamedFlag getTicket(Resources resources) {
		NSObject parsedPlist = PlistParser.asDictRoot(PlistParser
				.parsePlist(resources.openRawResource(R.raw.initialisation)));
		return parseTicketSection(parsedPlist, "ticket");
	}
}

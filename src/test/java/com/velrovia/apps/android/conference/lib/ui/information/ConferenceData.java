package com.velrovia.apps.android.conference.lib.ui.information;

import static org.junit.Assert.assertTrue;

import com.velrovia.apps.android.conference.lib.network.ConferenceDownloader;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The stand-in's sample conference (stubs/data/api/all.json) with the fields a test changes, put
 * into the app's database by the app's own downloader.
 */
public final class ConferenceData {

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private ConferenceData() {
	}

	public static JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/api/all.json")), StandardCharsets.UTF_8));
	}

	/** Start and end relative to now, in milliseconds. */
	public static JSONObject withDates(JSONObject json, long startFromNow, long endFromNow) throws Exception {
		json.getJSONObject("conference").put("startDate", ISO.format(Instant.now().plusMillis(startFromNow)))
				.put("endDate", ISO.format(Instant.now().plusMillis(endFromNow)));
		return json;
	}

	public static JSONObject withImageUrl(JSONObject json, String url) throws Exception {
		json.getJSONObject("conference").put("imageUrl", url);
		return json;
	}

	/** The stand-in's own address (the sample data names 127.0.0.1). */
	public static String standInUrl(String path) {
		return "http://" + System.getProperty("standin.host", "127.0.0.1") + path;
	}

	public static void load(JSONObject json) {
		assertTrue(new ConferenceDownloader(RuntimeEnvironment.getApplication()).putJsonInDatabase(json.toString()));
	}

}

/*
 * Resolves one user identifier kept in a fixed-name preferences file. It checks this app's copy
 * first, then the same file in each installed package from KNOWN_PACKAGES, and only then creates a
 * random UUID. Whatever is found or created is saved locally, so later calls stop at the first
 * step. It also loads HTML fragments into a WebView with zero margins and a device-dependent text
 * zoom.
 */
package com.velrovia.apps.android.conference.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import java.util.UUID;

public class DeviceUtil {

	private static final String[] KNOWN_PACKAGES = new String[] {
		"com.velrovia.apps.android.conference.mtc",
		"com.velrovia.apps.android.conference.iot",
		"com.velrovia.apps.android.conference.basta",
		"com.velrovia.apps.android.conference.jsdays",
		"com.velrovia.apps.android.conference.jaxlondon",
		"com.velrovia.apps.android.conference.ipc",
		"com.velrovia.apps.android.conference.ijs",
		"com.velrovia.apps.android.conference.devopscon",
		"com.velrovia.apps.android.conference.bgf",
		"com.velrovia.apps.android.conference.jax",
		"com.velrovia.apps.android.conference.webinale",
	};

	/**
	 * A missing package raises NameNotFoundException, which is logged and becomes false.
	 */
	private static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.logVerbose("DeviceUtil", packageName + " not installed: " + e.getMessage());
		}
		return info != null;
	}

	/**
	 * An empty string means "not found" at each step; a sibling's identifier is copied into this
	 * app's file so it is reused without searching again.
	 */
	public static String getUserIdentifier(Context context) {
		String uuid = readUserIdentifier(context);

		if (uuid.isEmpty()) {
			uuid = findIdentifierInSiblingApps(context);

			if (uuid.isEmpty()) {
				uuid = UUID.randomUUID().toString();
				saveUserIdentifier(context, uuid);
			} else {
				saveUserIdentifier(context, uuid);
			}
		}

		return uuid;
	}

	public static String readUserIdentifier(Context context) {
		// World-readable only below Android N, where the platform still permits that mode; from N
		// on the file is private.
		SharedPreferences sharedPreferences = context.getSharedPreferences("f46384b4-f799-495b-bd66-044220ac8b46", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);
		return sharedPreferences.getString("user_identifier", "");
	}

	private static String findIdentifierInSiblingApps(Context context) {
		for (String knownPackage : KNOWN_PACKAGES) {
			if (isPackageInstalled(context, knownPackage)) {
				try {
					// Opens the sibling package's context, so readUserIdentifier reads that
					// package's copy of the file; a package removed after the check is caught and
					// skipped.
					Context foreignContext = context.createPackageContext(knownPackage, 0);
					String uuid = readUserIdentifier(foreignContext);

					if (!uuid.isEmpty()) {
						AppLogger.logDebug("DeviceUtil", knownPackage + " had a UUID, using it.");
						return uuid;
					}
				} catch (PackageManager.NameNotFoundException e) {
					AppLogger.logCaughtException("DeviceUtil", e);
				}
			}
		}

		return "";
	}

	private static String wrapInHtmlBody(String html) {
	    return "<body style='margin:0;padding:0;'>" + html + "</body>";
	}

    public static void loadHtmlIntoView(WebView view, String htmlText) {
    	if(!UrlUtil.hasValue(htmlText)){
    		htmlText = "";
    	}
        view.loadDataWithBaseURL(null, wrapInHtmlBody(htmlText), "text/html", "utf-8", null);
        view.setFocusable(false);
        
        // setTextZoom takes a percentage: 149 on tablets, 112 otherwise.
        int textZoom = DeviceInfo.isTablet(view.getContext()) ? 149 : 112;
        view.getSettings().setTextZoom(textZoom);
    }

	public static void saveUserIdentifier(Context context, String uuid) {
		SharedPreferences preferences = context.getSharedPreferences("f46384b4-f799-495b-bd66-044220ac8b46", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);

		// apply writes asynchronously, but the next read in this process sees the value at once.
		preferences.edit().putString("user_identifier", uuid).apply();
	}

}

/*
 * Holds a key and a value string read back through getters; the type argument is not stored.
 */
package com.velrovia.apps.android.conference.lib.util;

public class KeyValuePair {
	private String key;
	private String value;

	public KeyValuePair(String key, String value, String type) {
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

}

/*
 * Holds a space followed by the letters A to Z, so "A" is at index 1.
 */
package com.velrovia.apps.android.conference.lib.text;

public class Alphabet {

	public static final CharSequence ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

}

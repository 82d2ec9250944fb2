/*
 * Chooses between an English string and a partly translated one from the default locale:
 * fromStartIfNeeded returns the English text unchanged when the language code is eng, and
 * otherwise has fromStart swap its leading characters for an Android string resource.
 */
package com.evrario.util;

import android.content.Context;

import java.util.Locale;

public class Translate {

	public static String getCurrentLang() {
		// ISO 639-2 three-letter code such as "eng" or "nld"; isEnglish compares it ignoring case.
		return Locale.getDefault().getISO3Language();
	}
	
	public static boolean isEnglish() {
		return getCurrentLang().equalsIgnoreCase("eng");
	}
	
	public static String fromStartIfNeeded(Context c, String englishString, int numLettersFromStart, int translatedTextResId) {
		return (isEnglish()) ? englishString : fromStart(c, englishString, numLettersFromStart, translatedTextResId); 
	}
	
	/**
	 * Replaces the first numLettersFromStart characters of the English string with the translated text.
	 */
	public static String fromStart(Context c, String englishString, int numLettersFromStart, int translatedTextResId) {
		c.getString(translatedTextResId);
		// Example: "Hello world" with 5 and a resource "Hallo" gives "Hallo world"; a count above
		// the string length throws StringIndexOutOfBoundsException.
		return c.getString(translatedTextResId) + englishString.substring(numLettersFromStart);
	}

}

/*
 * Supplies the user's e-mail addresses as a list, an array, or an ArrayAdapter for
 * auto-completion. The array and adapter both draw from getEmails, which returns a new empty list
 * on each call, so both come back empty.
 */
package com.evrario.util;

import android.content.Context;
import android.util.Patterns;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UserEmailFetcher {
	public static final Pattern emailPattern = Patterns.EMAIL_ADDRESS;

	public static ArrayList<String> getEmails(Context context)  {
		return new ArrayList<String>();
	}
	
	public static String[] getEmailsArray(Context context) {
		ArrayList<String> emails = getEmails(context);
		// Copies into an array sized to the list, keeping its order.
		String[] emailsArray = new String[emails.size()];
		for (int i = 0; i < emails.size(); i++) {
			emailsArray[i] = emails.get(i);
		}
		return emailsArray;
	}

	public static ArrayAdapter getUserEmailsAutoCompleteAdapter(Context context, Integer layoutID) {
		// A null layoutID falls back to the platform simple_list_item_1 row.
		return new ArrayAdapter(context,
                layoutID != null ? layoutID : android.R.layout.simple_list_item_1,
                getEmails(context));
    }
}

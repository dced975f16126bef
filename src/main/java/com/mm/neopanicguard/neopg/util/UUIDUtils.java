/*
 * Returns one random UUID string per app install. It is kept in private preferences until the
 * app's data is cleared and cached in a static field after the first call.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDUtils {

	private static final String PREF_UNIQUE_ID = "unique_id_preferences";
	private static String uniqueID = null;

	/**
	 * Synchronized so concurrent first calls cannot generate two IDs; commit saves the new one
	 * before it is returned.
	 */
	public synchronized static String id(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}


}

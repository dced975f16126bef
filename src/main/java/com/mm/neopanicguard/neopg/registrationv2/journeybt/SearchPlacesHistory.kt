/*
 * Keeps a list of Place objects as one JSON string under a single key in the app's private
 * "default" preferences. Each read parses the whole list with Gson. Each add reads the list,
 * appends the entry and writes the whole list back, so entries are never trimmed or deduplicated.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.Place
import java.lang.reflect.Type

private const val HISTORY_KEY: String = "history"

object SearchPlacesHistory {

    /**
     * Set when the object is first used, so Session.context must already hold a context by then.
     */
    val prefs: SharedPreferences = Session.context.getSharedPreferences("default", Context.MODE_PRIVATE)

    fun getAllEntries(): List<Place> {
        try {
            val json = prefs.getString(HISTORY_KEY, null)
            if (json != null) {
                val type: Type = object : TypeToken<List<Place>>() {}.type
                return Gson().fromJson(json, type)
            }
        } catch (error: Exception) {

        }
        // A missing key or a parse failure gives an empty list, so the next addEntry overwrites an
        // unreadable value.
        return emptyList()
    }

    fun addEntry(entry: Place) {
        val mutableList = getAllEntries().toMutableList()
        mutableList.add(entry)

        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString(HISTORY_KEY, Gson().toJson(mutableList, object : TypeToken<List<Place>>() {}.type))
        editor.apply()
    }
}

/*
 * Keeps search strings in the private "default" preferences file as one string joined by "|", and
 * appends each new entry.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.content.Context
import android.content.SharedPreferences

import com.mm.neopanicguard.neopg.cache.Session

internal const val HISTORY_KEY = "history"

object SearchHistory {
    val prefs: SharedPreferences = Session.context.getSharedPreferences("default", Context.MODE_PRIVATE)

    fun getAllEntries(): List<String> {
        // An absent or empty stored value gives an empty list rather than a list with one empty
        // entry.
        return prefs.getString(HISTORY_KEY, "")?.takeIf { it.isNotEmpty() }?.split("|") ?: emptyList()
    }

    fun addEntry(entry: String) {
        val entries = getAllEntries().toMutableList().apply { add(entry) }
        prefs.edit().putString(HISTORY_KEY, entries.joinToString(separator = "|")).apply()
    }
}

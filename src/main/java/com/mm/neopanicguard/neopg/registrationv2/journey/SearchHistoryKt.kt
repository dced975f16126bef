package com.mm.neopanicguard.neopg.registrationv2.journey

/**
 * Preference key under which SearchHistory stores its joined entries.
 */
internal const val HISTORY_KEY = "history"

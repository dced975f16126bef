package com.mm.neopanicguard.neopg.registrationv2.journeybt

const val IS_START_KEY = "is_start_key"
/**
 * Public so other screens can request the saved-locations-only view; only its presence is checked.
 */
const val IS_SAVED_LOCATIONS_ONLY_KEY = "is_saved_locations_only_key"

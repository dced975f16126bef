package com.mm.neopanicguard.neopg.registrationv2.journey

/**
 * Intent extra key that carries the page URL read in onCreate.
 */
const val URL_KEY = "url_key"

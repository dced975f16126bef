package com.mm.neopanicguard.neopg.registrationv2.journeybt

/**
 * Extra key for the journey end point, shared across files.
 */
const val EXTRA_END_POINT = "EXTRA_END_POINT"

@file:JvmName("JourneySetupPointFragmentKt")

package com.mm.neopanicguard.neopg.registrationv2.journeybt

/**
 * Bundle key for the start-or-finish flag, written by newInstance and read in onViewCreated.
 */
internal const val ARG_PARAM_IS_START_POINT = "isStartPoint"

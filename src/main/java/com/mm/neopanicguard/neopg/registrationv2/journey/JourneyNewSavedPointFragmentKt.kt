/*
 * Declares a private file-level key constant under a fixed JVM class name.
 */
@file:JvmName("JourneyNewSavedPointFragmentKt")

package com.mm.neopanicguard.neopg.registrationv2.journey

private const val PLACE = "place"

/*
 * Declares a private file-level constant holding the key "is_start_key".
 */
@file:JvmName("JourneyNotes2ActivityKt")

package com.mm.neopanicguard.neopg.registrationv2.journey

private const val IS_START_KEY = "is_start_key"

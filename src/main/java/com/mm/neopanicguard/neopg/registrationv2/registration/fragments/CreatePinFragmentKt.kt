@file:JvmName("CreatePinFragmentKt")

package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

/**
 * Bundle key shared by newInstance and onViewCreated. If the key is absent, the reader falls back
 * to false.
 */
const val ARG_PARAM_UPDATE_MODE = "paramUpdateMode"

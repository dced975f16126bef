@file:JvmName("WelcomeBackPinFragmentKt")

package com.mm.neopanicguard.neopg.registrationv2.login.fragments

/**
 * These bundle keys are shared by newInstance and onCreate, so both sides must use the same value.
 */
internal const val ARG_PARAM_PHONE = "paramPhone"
internal const val ARG_PARAM_COUNTRY_CODE = "paramCountryCode"

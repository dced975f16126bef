/*
 * Declares only a private bundle key constant, "group", and nothing else.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

private const val GROUP_KEY = "group"

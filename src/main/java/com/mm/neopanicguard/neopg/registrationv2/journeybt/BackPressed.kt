/*
 * Lets a fragment handle the back press itself instead of its activity.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

interface BackPressed {
    fun onBackPressed()
}

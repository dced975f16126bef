/*
 * Lets callers ask a screen to refresh its state through reload.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

interface Reloadable {
    fun reload()
}

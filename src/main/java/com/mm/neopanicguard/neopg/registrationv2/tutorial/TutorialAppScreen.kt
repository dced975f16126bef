/*
 * Contract for a tutorial screen that can advance to its next page.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

interface TutorialAppScreen {
    fun showNextPage()
}

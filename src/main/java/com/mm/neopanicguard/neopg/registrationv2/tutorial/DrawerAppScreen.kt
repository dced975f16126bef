/*
 * Drawer tutorial screen whose next-page step does nothing.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

class DrawerAppScreen : TutorialAppScreen {
    override fun showNextPage() {
    }
}

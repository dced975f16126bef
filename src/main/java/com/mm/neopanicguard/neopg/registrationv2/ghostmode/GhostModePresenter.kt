/*
 * Holds ghost mode state in one shared object. `enabled` lives only in memory and is gated by the
 * session settings. `doNotShowHintAgain` reads from and writes to Storage on every access.
 */
package com.mm.neopanicguard.neopg.registrationv2.ghostmode

import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.cache.Session

object GhostModePresenter {

    var enabled: Boolean = false
        set(value) {
            // Example: if settings have ghost mode off, assigning true stores false.
            field = when {
                Session.getInstance().settingsData.ghostModeEnabled -> value
                else -> false
            }
        }

    var doNotShowHintAgain: Boolean
        get() = Storage
            .getInstance(Session.context)
            .ghostModeHintDoNotShowAgain
        set(value) {
            // Saved right away, so the value survives restarts.
            Storage
                .getInstance(Session.context)
                .setGhostModeHintDoNotShowAgain(value)
                .save()
        }
}

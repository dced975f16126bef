/*
 * Stores tutorial progress in the private "default" SharedPreferences as a login counter and a
 * completed flag. tutorialCompleted combines these with a settings switch. The prefs field is read
 * when the object is first used, so Session.context must already be available.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

import android.content.Context
import android.content.SharedPreferences

import com.mm.neopanicguard.neopg.RemoteConfig_
import com.mm.neopanicguard.neopg.cache.Session

private const val LOGIN_COUNTER_KEY = "login_counter"
private const val TUTORIAL_COMPLETED_KEY = "tutorial_completed"

object TutorialManager {

    private val prefs: SharedPreferences =
        Session.context.getSharedPreferences("default", Context.MODE_PRIVATE)

    fun increaseLoginCounter() {
        // Reads, adds one and writes back; apply() saves asynchronously.
        prefs.edit().putInt(LOGIN_COUNTER_KEY, prefs.getInt(LOGIN_COUNTER_KEY, 0) + 1).apply()
    }

    fun getLoginCounter() = prefs.getInt(LOGIN_COUNTER_KEY, 0)

    private fun resetLoginCounter() {
        prefs.edit().putInt(LOGIN_COUNTER_KEY, 0).apply()
    }

    /**
     * True if settings disable the tutorial, after two or more counted logins, or once the flag is
     * stored. For example, counter 2 with flag false still gives true.
     */
    val tutorialCompleted: Boolean
        get() {
            if (Session.getInstance().settingsData.disable_app_tutorial) return true
            if (getLoginCounter() >= 2) return true
            return prefs.getBoolean(TUTORIAL_COMPLETED_KEY, false)
        }

    /**
     * Clears both the counter and the flag, so tutorialCompleted reads false again unless settings
     * disable the tutorial.
     */
    fun resetTutorial() {
        resetLoginCounter()
        prefs.edit().putBoolean(TUTORIAL_COMPLETED_KEY, false).apply()
    }

    fun skipTutorial() {
        prefs.edit().putBoolean(TUTORIAL_COMPLETED_KEY, true).apply()
    }

    fun hasEmergencyContacts(): Boolean {
        return RemoteConfig_.getInstance_(Session.context).hasFeature("ec")
    }
}

/*
 * Stores two flags that decide whether the upgrade popup is shown, in the private preferences file
 * "SubscriptionRepository". doNotShowAgain is one flag for the whole device.
 * wasShownForCurrentAccount is stored separately for each login email. Writes use apply(), so
 * reads through the same preferences see a new value at once while the disk write finishes in the
 * background.
 */
package com.mm.neopanicguard.neopg.newregistration.freemium

import android.content.Context
import com.mm.neopanicguard.neopg.cache.Session

object SubscriptionRepository {
    private val doNotShowAgainKey: String = "doNotShowAgain"
    private val wasShownForAccount: String = "wasShownForAccount"

    /**
     * Defaults to false until UpgradePopupActivity's "do not show again" button sets it.
     */
    var doNotShowAgain: Boolean
        get() = Session.context
            .getSharedPreferences("SubscriptionRepository", Context.MODE_PRIVATE)
            .getBoolean(doNotShowAgainKey, false)
        set(value) {
            Session.context
                .getSharedPreferences("SubscriptionRepository", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(doNotShowAgainKey, value)
                .apply()

        }
    /**
     * The key is wasShownForAccount followed by the session's login email, so each account has its
     * own flag. Both getter and setter read Session's loginResponse data on every access, so login
     * data must be present.
     */
    var wasShownForCurrentAccount: Boolean
        get() {
            val email: String = Session.getInstance().loginResponse.loginData.email
            return Session.context
                .getSharedPreferences("SubscriptionRepository", Context.MODE_PRIVATE)
                .getBoolean(wasShownForAccount + email, false)
        }
        set(value) {
            val email: String = Session.getInstance().loginResponse.loginData.email
            Session.context
                .getSharedPreferences("SubscriptionRepository", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(wasShownForAccount + email, value)
                .apply()

        }
}

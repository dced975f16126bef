/*
 * Switches the app's launcher entry among alias components and lays a disguise view over
 * activities. The active icon is never stored; it is read back from the package manager each time.
 * Choosing mask1 or mask2 turns the mask on locally and also decides which view addMaskToActivity
 * builds. Popups pass through getAppAppearanceEnabled, so a mask can be attached yet never shown.
 * The prompt flag lives in default shared preferences, keyed per login id.
 */
package com.mm.neopanicguard.neopg.mask

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.jakewharton.processphoenix.ProcessPhoenix
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.RemoteConfig_
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.mask.weather.MaskWeatherView

/**
 * Holds global status for current mask.
 *
 * Alternative icons are launcher aliases; when none of them is enabled, icon1 is treated as active.
 */
object AppAppearanceManager {

    /**
     * Works together with haveToShowMask: showMask adds a mask only while haveToShowMask is true
     * and skipOnce is false.
     */
    var skipOnce = false

    var haveToShowMask = true

    /**
     * Each value is the full class name of a launcher alias, used to build a ComponentName against
     * Session.context.
     */
    enum class AlternativeIcon(val value: String) {
        icon1("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_1"),
        icon2("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_2"),
        icon3("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_3"),
        icon4("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_4"),
        icon5("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_5"),
        icon6("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_6"),
        icon7("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_7"),
        icon8("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_8"),
        mask1("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_mask_1"),
        mask2("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_mask_2"),
        ;
    }

    /**
     * Checks aliases in declaration order and returns the first one whose setting is explicitly
     * ENABLED. An alias left in the default state does not count, so when every alias is at
     * default the result is icon1.
     */
    fun getActiveAlternativeIcon(): AlternativeIcon {
        val pm = Session.context.packageManager
        AlternativeIcon.values().forEach {
            if (pm.getComponentEnabledSetting(ComponentName(Session.context, it.value)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return it
            }
        }
        return AlternativeIcon.icon1
    }

    fun isMaskEnabled(): Boolean = getActiveAlternativeIcon() == AlternativeIcon.mask1 || getActiveAlternativeIcon() == AlternativeIcon.mask2

    fun setActiveAlternativeIcon(icon: AlternativeIcon, activity: Activity) {
        val email = Session.getInstance().loginResponse.loginData.id
        // The prompt is marked as shown before the dialog appears, so it counts as shown even when
        // the user answers no.
        PreferenceManager.getDefaultSharedPreferences(Session.context).edit().putBoolean("appAppearancePromptWasShown$email", true).commit()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.app_appearance_change_icon_prompt)
        builder.setPositiveButton(R.string.yes) { _, _ ->
            _setActiveAlternativeIcon(icon)
        }
        builder.setNegativeButton(R.string.no) { _, _ -> }
        builder.show()
    }

    /**
     * Disables SplashActivity_, then enables the chosen alias before disabling the others, so the
     * aliases are never all disabled together. Undeclared aliases throw IllegalArgumentException
     * and are skipped. DONT_KILL_APP keeps the system from killing the process, and triggerRebirth
     * then restarts it.
     */
    fun _setActiveAlternativeIcon(icon: AlternativeIcon) {
        val pm = Session.context.packageManager
        pm.setComponentEnabledSetting(
            ComponentName(Session.context, "com.mm.neopanicguard.neopg.activity.SplashActivity_"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            ComponentName(Session.context, icon.value),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        AlternativeIcon.values().forEach {
            if (it != icon) {
                try {
                    pm.setComponentEnabledSetting(
                        ComponentName(Session.context, it.value),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                } catch (exc: IllegalArgumentException) {
                    // Ignore aliases that aren't declared
                }
            }
        }
        ProcessPhoenix.triggerRebirth(Session.context)
    }

    /**
     * Returns an existing mask if the activity already has one, so repeated calls never stack
     * views.
     */
    fun addMaskToActivity(activity: Activity, forcedMode: AlternativeIcon? = null): BaseMaskView {
        // try reuse old mask
        val oldView = activity.findViewById<BaseMaskView>(R.id.maskView)
        if (oldView != null) return oldView

        // forcedMode takes priority over the installed icon, and anything other than mask2 gives a
        // calculator. For example, null with mask2 active gives MaskWeatherView, and icon3 gives
        // MaskCalculatorView.
        val maskView = when {
            forcedMode == null -> when {
                (getActiveAlternativeIcon() == AlternativeIcon.mask1) -> MaskCalculatorView(activity)
                (getActiveAlternativeIcon() == AlternativeIcon.mask2) -> MaskWeatherView(activity)
                else -> MaskCalculatorView(activity)
            }
            forcedMode == AlternativeIcon.mask1 -> MaskCalculatorView(activity)
            forcedMode == AlternativeIcon.mask2 -> MaskWeatherView(activity)
            else -> MaskCalculatorView(activity)
        }
        maskView.id = R.id.maskView
        val root = activity.findViewById<View>(android.R.id.content) as? ViewGroup
        // The content frame's first child must be a ViewGroup, because this cast throws otherwise.
        val decorView = root?.getChildAt(0) as ViewGroup
        if (activity is MainActivity) {
            // In MainActivity the mask is inserted at the tutorial view's index so it draws before
            // that view. If there is no tutorial view, the index is -1 and addView appends the
            // mask.
            val tutorialViewIndex = decorView.indexOfChild(decorView.findViewById(R.id.tutorialView))
            decorView.addView(maskView, tutorialViewIndex)
        } else {
            decorView.addView(maskView)
        }
        ViewCompat.setElevation(maskView, 100.0f)
        // The parent supplies layout params during addView, so they are read only after it.
        // Setting MATCH_PARENT makes the mask cover the whole container.
        val params = maskView.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        maskView.layoutParams = params
        if (maskView is MaskWeatherView) {
            maskView.assignObservers()
        }
        return maskView
    }

    /**
     * Takes the mask added by addMaskToActivity (the view with id R.id.maskView) off the activity,
     * stopping its hold timer, so the next addMaskToActivity builds a fresh one. Does nothing when
     * the activity has no mask.
     */
    fun removeMaskFromActivity(activity: Activity) {
        val maskView = activity.findViewById<BaseMaskView>(R.id.maskView) ?: return
        maskView.onTouchCancel()
        (maskView.parent as? ViewGroup)?.removeView(maskView)
    }

    fun showMask(activity: Activity): BaseMaskView? {
        // Returns null without touching the activity when either gate blocks. Otherwise it shows
        // the mode set on BaseMaskView, or Mode.mask if none is set.
        if (haveToShowMask && !skipOnce) {
            val maskView = addMaskToActivity(activity)
            val tmpMode = BaseMaskView.mode
            if (tmpMode != null) {
                presentPopup(maskView, tmpMode)
            } else {
                presentPopup(maskView, BaseMaskView.Mode.mask)
            }
            return maskView
        }

        return null
    }

    /**
     * Returns whether app appearance is available.
     */
    fun getAppAppearanceEnabled(): Boolean {
        return if (Session.ACCESS_TOKEN == null) {     // without a token, fall back to the locally active icon
            isMaskEnabled()
        } else {
            // With a token, the remote "mask_mode" feature decides, whatever icon is installed.
            RemoteConfig_.getInstance_(Session.context).hasFeature("mask_mode")
        }
    }

    /**
     * Returns shown status for app appearance.
     */
    fun getAppAppearanceShown(): Boolean {
        // Reports true when app appearance is disabled, so callers treat the prompt as already
        // shown.
        if (getAppAppearanceEnabled() == false) return true

        val email = Session.getInstance().loginResponse.loginData.id
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Session.context)
        return sharedPreferences.getBoolean("appAppearancePromptWasShown$email", false)
    }

    /**
     * If the app appearance prompt wasn't shown yet and app appearance is enabled, shows it.
     */
    fun showAppAppearancePrompt(maskView: BaseMaskView, openAppAppearanceSettingsRunnable: Runnable) {
        val email = Session.getInstance().loginResponse.loginData.id
        val prefs = PreferenceManager.getDefaultSharedPreferences(Session.context)
        // The flag is set before presenting, which limits the prompt to once per login id. The
        // runnable is handed to the mask for the firstPrompt popup.
        if (!prefs.getBoolean("appAppearancePromptWasShown$email", false) && getAppAppearanceEnabled()) {
            prefs.edit().putBoolean("appAppearancePromptWasShown$email", true).commit()
            maskView.openAppAppearanceSettingsRunnable = openAppAppearanceSettingsRunnable
            presentPopup(maskView, BaseMaskView.Mode.firstPrompt)
        }
    }

    /**
     * Shows mask popup.
     */
    fun presentPopup(maskView: BaseMaskView, mode: BaseMaskView.Mode = BaseMaskView.Mode.mask) {
        if (getAppAppearanceEnabled()) {
            maskView.show(mode)
        }
    }
}

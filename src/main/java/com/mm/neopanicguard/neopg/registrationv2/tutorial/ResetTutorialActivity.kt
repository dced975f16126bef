/*
 * Shows a screen of menu rows, and each row restarts one tutorial flow through TutorialPresenter
 * and then closes the activity. The journey, live-location and check-in rows are added only when
 * their feature flag or setting allows them; otherwise the row view is hidden. Each kept row gets
 * its icon, label and click handler in one loop. The back button, system back and onBack all just
 * finish.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.RemoteConfig_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.SingleLineTextView

class ResetTutorialActivity: BaseRegistrationActivity() {
    /**
     * The fragment argument is ignored, so any onBack from the base activity closes this screen.
     */
    override fun onBack(fragment: Fragment) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_tutorial)
        supportActionBar?.hide()
        // Each entry pairs a row view with its drawable id, label string id and click handler, and
        // the loop below fills the row from these three values.
        val buttonList = mutableListOf<Pair<View, Triple<Int, Int, View.OnClickListener>>>(
            Pair(findViewById(R.id.buttonResetAlert), Triple(
                R.drawable.ic_hold_to_raise_alert_tutorial, R.string.menu_alerts,
                View.OnClickListener {
                    // reset alert
                    TutorialPresenter.instance.resetTutorial(TutorialPresenter.FlowType.tutorial)
                    finish()
                })
            ),
        )
        // The journey row is kept only when the remote config reports the "journey" feature;
        // otherwise the row is hidden and gets no icon, label or listener.
        if (RemoteConfig_.getInstance_(Session.context).hasFeature("journey")) {
            buttonList.add(Pair(findViewById(R.id.buttonResetJourney),
                Triple(
                    R.drawable.ic_walk_me_home,
                    R.string.menu_journey, View.OnClickListener {
                        // reset journey
                        TutorialPresenter.instance.resetTutorial(TutorialPresenter.FlowType.journey)
                        finish()
                    })
            ))
        } else {
            findViewById<View>(R.id.buttonResetJourney).visibility = View.GONE
        }
        // The live-location row is kept only when disableLocationSharing compares equal to false;
        // any other value hides it.
        if (Session.getInstance().settingsData.disableLocationSharing == false) {
            buttonList.add(Pair(findViewById(R.id.buttonResetShareLocation),
                Triple(
                    R.drawable.ic_share_location, R.string.menu_share_live_location,View.OnClickListener {
                        // reset live location
                        TutorialPresenter.instance.resetTutorial(TutorialPresenter.FlowType.liveLocation)
                        finish()
                    })
            ))
        } else {
            findViewById<View>(R.id.buttonResetShareLocation).visibility = View.GONE
        }
        // The check-in row is kept only when enableCheckins is set.
        if (Session.getInstance().settingsData.enableCheckins) {
            buttonList.add(Pair(findViewById(R.id.buttonResetCheckIn),
                Triple(
                    R.drawable.ic_check_in_button, R.string.menu_check_in, View.OnClickListener {
                        // reset checkin
                        TutorialPresenter.instance.resetTutorial(TutorialPresenter.FlowType.checkin)
                        finish()
                    })
            ))
        } else {
            findViewById<View>(R.id.buttonResetCheckIn).visibility = View.GONE
        }
        // reset all
        buttonList.add(Pair(findViewById(R.id.buttonResetAllTutorials),
            Triple(
                R.drawable.ic_menu_tutorial_tutorial, R.string.menu_all_tutorials, View.OnClickListener {
                    // reset all
                    TutorialPresenter.instance.resetTutorial(TutorialPresenter.FlowType.onboarding)
                    finish()
                })
        ))

        // The all-tutorials row is always present and resets the onboarding flow, so this loop
        // runs at least once.
        for (entry in buttonList) {
            val drawable = getDrawable(entry.second.first)
            // getDrawable can return null; then no tint is applied and the row image is set to
            // null. SRC_ATOP lays the menu colour over the icon while keeping its shape.
            drawable?.setColorFilter(resources.getColor(R.color.menu_icon_colour), PorterDuff.Mode.SRC_ATOP)
            entry.first.findViewById<ImageView>(R.id.menu_icon).setImageDrawable(drawable)
            entry.first.findViewById<SingleLineTextView>(R.id.textView4).text = getString(entry.second.second)
            entry.first.setOnClickListener(entry.second.third)
            // A second drawable is tinted with bt_maincolor, but it is applied only when the row
            // view is itself an ImageView; for any other row view, the as? casts give null and
            // nothing happens.
            val tintedIcon: Drawable = Session.context.getResources().getDrawable(entry.second.first)
            tintedIcon.setColorFilter(resources.getColor(R.color.bt_maincolor), PorterDuff.Mode.SRC_IN)
            (entry.first as? ImageView)?.setImageBitmap(
                Utils.drawableToBitmap(
                    tintedIcon
                )
            )
            (entry.first as? ImageView)?.setColorFilter(
                resources.getColor(
                    R.color.bt_maincolor
                ), PorterDuff.Mode.SRC_IN
            )
        }
        // Routes through onBackPressed, so the button and system back both finish.
        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Finishes directly without calling super.
     */
    override fun onBackPressed() {
        finish()
    }
}

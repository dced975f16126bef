/*
 * Hosts the journey setup screens in one content frame. onCreate picks the first screen: the
 * saved-points list when IS_SAVED_LOCATIONS_ONLY_KEY is present, and JourneyFirstFragment
 * otherwise. A back-stack listener reloads any Reloadable fragment that ends up on top. Back
 * presses go to the top fragment when it implements BackPressed; otherwise they close the screen
 * with a reverse slide.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneySavedPointsFragment
import org.androidannotations.annotations.EActivity

const val IS_START_KEY = "is_start_key"
const val IS_SAVED_LOCATIONS_ONLY_KEY = "is_saved_locations_only_key"

@EActivity
open class Journey3Activity : BaseActivity() {

    companion object {
        @JvmStatic
        fun startActivity(isStartPoint: Boolean, activity: Activity) {
            // This starter sets only IS_START_KEY, so a screen opened through it always begins
            // with JourneyFirstFragment.
            val intent = Intent(activity, Journey3Activity_::class.java)
            intent.putExtra(IS_START_KEY, isStartPoint)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journey_3)

        // The loading title starts empty.
        findViewById<TextView>(R.id.textViewLoadingTitle).text = ""
        supportActionBar?.hide()

        if (savedInstanceState == null) {
            // hasExtra tests only for presence, so even a false value under this key selects the
            // saved-points screen.
            if (intent.hasExtra(IS_SAVED_LOCATIONS_ONLY_KEY)) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, JourneySavedPointsFragment.newInstance())
                    .commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, JourneyFirstFragment.newInstance())
                    .commit()
            }
        }

        supportFragmentManager.addOnBackStackChangedListener {
            supportFragmentManager.findFragmentById(R.id.content_frame)?.let { fragment ->
                if (fragment is Reloadable) {
                    fragment.reload()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarted on every resume; the safe call skips it when the layout has no such image.
        findViewById<ImageView>(R.id.imageViewLoading)?.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.reg_loading_rotate))
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!)) // Lokalise
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
        // A BackPressed fragment takes over entirely: nothing is popped here and no transition is
        // played.
        if (fragment is BackPressed) {
            fragment.onBackPressed()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }
}

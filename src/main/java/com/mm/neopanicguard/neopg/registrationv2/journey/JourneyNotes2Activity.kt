/*
 * Hosts the journey notes screen. On first creation it adds a JourneyNotesFragment to
 * fragment_container. After each back stack change it calls reload on whichever fragment is then
 * shown in that container. The base context is wrapped with Lokalise, so resource lookups go
 * through that wrapper.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import kotlin.jvm.JvmStatic

open class JourneyNotes2Activity : BaseActivity()
{
        var isStartPoint: Boolean = false

    protected override fun attachBaseContext(newBase: Context?) {
        // A null base context makes the non-null assertion throw.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts2)

        supportActionBar?.hide()

        // On recreation the fragment manager restores the existing fragment, so adding only when
        // there is no saved state avoids stacking a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, JourneyNotesFragment.newInstance())
                .commit()
        }

        supportFragmentManager
            .addOnBackStackChangedListener {
                val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
                // Every fragment shown in the container must extend BaseRegistrationFragment, or
                // this cast throws. Popping a pushed screen thus refreshes the notes fragment
                // underneath.
                current?.let {
                    (current as BaseRegistrationFragment).reload()
                }
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Set after super so it replaces the default exit animation.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    companion object {
        @JvmStatic
        fun startActivity(activity: Activity) {
                // Opens JourneyNotes2Activity_ with the enter and exit animations.
                activity.startActivity(Intent(activity, JourneyNotes2Activity_::class.java))
                activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }
}

/*
 * Hosts the journey point picker. A caller starts it through startActivity with a flag that says
 * whether the start or the end point is being chosen. The flag travels through the intent into the
 * first JourneySetPointTypeFragment. Whenever the back stack changes, the fragment then showing is
 * reloaded if it is a BaseRegistrationFragment.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.lokalise.sdk.LokaliseContextWrapper
import org.androidannotations.annotations.EActivity

/**
 * The intent extra key, read back in onCreate.
 */
private const val IS_START_KEY = "is_start_key"

@EActivity
open class Journey2Activity : BaseActivity() {

    var isStartPoint: Boolean = false

    companion object {
        @JvmStatic
        fun startActivity(isStartPoint: Boolean, activity: Activity) {
            val intent = Intent(activity, Journey2Activity_::class.java)
            intent.putExtra(IS_START_KEY, isStartPoint)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts2)

        // A missing extra defaults to false, which means the end point.
        isStartPoint = intent.getBooleanExtra(IS_START_KEY, false)

        this.supportActionBar?.hide()

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            with(supportFragmentManager.beginTransaction()) {
                add(R.id.fragment_container, JourneySetPointTypeFragment.newInstance(isStartPoint))
                commit()
            }
        }

        // Fires after pops as well as pushes, so a fragment the user returns to can refresh its
        // contents.
        supportFragmentManager.addOnBackStackChangedListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is BaseRegistrationFragment) {
                currentFragment.reload()
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the reverse animation that mirrors the one used in startActivity.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}

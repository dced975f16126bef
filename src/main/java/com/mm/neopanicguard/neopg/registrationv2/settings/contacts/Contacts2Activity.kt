package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.Utils

/**
 * Hosts the emergency contacts screens: the contacts and groups list first, then the add, edit
 * and group screens stacked above it. Being a BaseRegistrationActivity, it is the fragments'
 * IRegistrationHelper and PermissionsCallbackEmmiter, and its ViewModelStore holds the shared
 * ContactViewModel.
 */
class Contacts2Activity : BaseRegistrationActivity() {

    private var activityInterface: ActivityInterface? = null

    /**
     * Back-stack size seen last, so a pop (size drops) can be told apart from a push.
     */
    private var backStackCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseActivity.lastActiveActivity = this

        setContentView(R.layout.activity_contacts2)
        supportActionBar?.hide()

        // The list is the bottom screen and is not put on the back stack.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, ContactsListFragment.newInstance())
                .commit()
        }

        // After a screen above is popped (saved, deleted or backed out of), the revealed screen
        // loads its data again, so the list shows the change. A push reloads nothing: the new
        // screen loads itself.
        backStackCount = supportFragmentManager.backStackEntryCount
        supportFragmentManager.addOnBackStackChangedListener {
            val count = supportFragmentManager.backStackEntryCount
            if (count < backStackCount) {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                (fragment as? BaseRegistrationFragment)?.reload()
            }
            backStackCount = count
        }

        // The alert overlay needs the running location service.
        Utils.locationService?.let {
            activityInterface = ActivityInterfaceImpl(this, it)
        }
    }

    override fun onBack(fragment: Fragment) {
        supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Back pops the screen on top, and on the list closes the activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }
}

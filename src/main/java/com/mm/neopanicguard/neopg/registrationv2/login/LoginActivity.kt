/*
 * Hosts the login flow in a single fragment container. On creation it reads the saved credentials
 * from Storage and builds the email and phone welcome-back screens with them. On first creation it
 * adds one of those screens, chosen by the default login method in the settings. The two welcome
 * screens swap in place through onSwitchLoginWay, later steps are added through onNext, and back
 * presses go to onBack with whichever fragment fills the container. When started with the
 * FROM_MASK extra, every resume logs straight into the app.
 */
package com.mm.neopanicguard.neopg.registrationv2.login

import android.os.Bundle
import android.os.Process
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.ForgottenFragment
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.TroubleLoggingInFragment
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.WelcomeBackEmailFragment
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.WelcomeBackPasswordFragment
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.WelcomeBackPhoneFragment
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.WelcomeBackPinFragment

class LoginActivity : BaseRegistrationActivity(), IActivityLoginCallback {

    var welcomeBackEmailFragment: WelcomeBackEmailFragment? = null
    var welcomeBackPhoneFragment: WelcomeBackPhoneFragment? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_v2)

        val storage = Storage.getInstance(this)
        val countryCode2 = storage.getCountryCode2()
        val phone = storage.getPhone()
        val pincode = storage.getPincode()
        val email = storage.getLogin()
        val password = storage.getPass()

        // Both screens are rebuilt on every onCreate, including after a restore, so these fields
        // may not be the instances the fragment manager restored and shows.
        welcomeBackEmailFragment = WelcomeBackEmailFragment.newInstance(email, password)
        welcomeBackPhoneFragment = WelcomeBackPhoneFragment.newInstance(countryCode2, phone, pincode)

        try {
            // Missing settings data falls back to 0, which shows the email screen. Values 1 and 3
            // show the phone screen; any other value adds no fragment.
            // A restored activity keeps its restored screen, but still reads the settings.
            val loginMethod = RegistrationManager_.getInstance_(this).settingsData.data?.defaultAppLoginMethod ?: 0
            if (savedInstanceState == null) when (loginMethod) {
                1 -> {
                    supportFragmentManager.beginTransaction().add(R.id.fragment_container, welcomeBackPhoneFragment!!).commit()
                }
                3 -> {
                    supportFragmentManager.beginTransaction().add(R.id.fragment_container, welcomeBackPhoneFragment!!).commit()
                }
                0 -> {
                    supportFragmentManager.beginTransaction().add(R.id.fragment_container, welcomeBackEmailFragment!!).commit()
                }
                2 -> {
                    supportFragmentManager.beginTransaction().add(R.id.fragment_container, welcomeBackEmailFragment!!).commit()
                }
                else -> {

                }
            }
        } catch (error: NullPointerException) {
            // A NullPointerException while picking the first screen finishes the activity and then
            // ends the whole process instead of leaving an empty container.
            finish()
            Process.killProcess(Process.myPid())
            System.exit(0)
        }

    }


    /**
     * Uses replace rather than a back-stack entry, so back on either welcome screen still finishes
     * the activity. Any other fragment type is ignored.
     */
    override fun onSwitchLoginWay(fragment: Fragment) {
        when (fragment) {
            is WelcomeBackPhoneFragment -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, welcomeBackEmailFragment!!).commit()
            }
            is WelcomeBackEmailFragment -> {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, welcomeBackPhoneFragment!!).commit()
            }
        }
    }


    /**
     * Fragments not matched by either branch get no back action at all.
     */
    override fun onBack(fragment: Fragment) {
        when {
            fragment is WelcomeBackPhoneFragment || fragment is WelcomeBackEmailFragment -> {
                finish()
            }
            fragment is WelcomeBackPinFragment
                    || fragment is WelcomeBackPasswordFragment
                    || fragment is TroubleLoggingInFragment
                    || fragment is ForgottenFragment -> {
                // Pops synchronously, so the previous step is back in the container before this
                // returns.
                supportFragmentManager.popBackStackImmediate()
            }
        }
    }


    override fun onBackPressed() {
        // Does not call super, so the default back handling never runs. An empty container makes
        // back do nothing.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        fragment?.let { onBack(it) }
    }

    /**
     * Shows the next login step over the current one; back pops it. The steps carry their own
     * arguments (newInstance), so data is not used.
     */
    override fun onNext(fragment: Fragment, data: Map<String, Any>?) {
        addFragment(fragment)
    }

    override fun showLoading(title: String) {
        showProgress(title)
    }

    override fun hideLoading() {
        hideProgress()
    }

    override fun onResume() {
        super.onResume()
        // Checked in onResume, not onCreate, so the login runs again on every return to this
        // activity while the extra stays in its intent.
        if (intent.getBooleanExtra("FROM_MASK", false)) {
            loginToApp(true)
        }
    }
}

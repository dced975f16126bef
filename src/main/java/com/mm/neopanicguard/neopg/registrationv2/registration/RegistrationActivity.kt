/*
 * Hosts the registration flow as a stack of fragments in one container and picks the first screen
 * from cached registration settings and a launch extra. Normal launches start at the access-code
 * or phone-number screen, while subscription-management launches start at the payment plans
 * screen. Fragments send back navigation to onBack, which either closes the activity on entry
 * screens or pops one back-stack entry. Each back-stack change makes the newly visible fragment
 * reload.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration

import android.os.Bundle
import android.os.Process
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.AboutYouFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.AccessCodeAcceptedFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.AccessCodeRequestFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.AccountSetupFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ApplyCodeFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.CardDetailsFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ConfirmPaymentPlansFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ConfirmPinFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.CreatePinFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.FamilyMemberDetailsFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.PaymentPlansFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.PhoneNumberRequestFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.PhoneNumberVerificationFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.StartDateFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioAboutYouFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioVehicleDetailsFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.MedicalInfoFragment
import kotlin.system.exitProcess

class RegistrationActivity : BaseRegistrationActivity() {
    private lateinit var currentFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // A payment launcher is created only when the settings hold a Stripe entry whose key is
        // non-null. This check runs before super.onCreate.
        RegistrationManager_.getInstance_(this).settingsData.data?.userPaymentStripe?.let { stripe ->
            if (stripe.key != null) {
                RegistrationManager_.getInstance_(this).createPaymentLauncher(this, null)
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_v2)

        try {
            if (!intent.getBooleanExtra(MANAGE_SUBSCRIPTION_MODE, false)) {
                // If enableAccessCodes is true, the flow starts at access-code entry. If it is
                // false or the settings data is null, it starts at phone-number entry.
                currentFragment = if (RegistrationManager_.getInstance_(this).settingsData.data?.enableAccessCodes == true) {
                    AccessCodeRequestFragment.newInstance()
                } else {
                    PhoneNumberRequestFragment.newInstance()
                }
                val transaction = supportFragmentManager.beginTransaction()
                // On recreation the fragment manager restores the fragment that was already
                // showing, so the new instance is built but not added. This avoids stacking a
                // duplicate screen.
                if (savedInstanceState == null) {
                    transaction.add(R.id.fragment_container, currentFragment).commit()
                }
            } else if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, PaymentPlansFragment.newInstance()).commit()
            }

            // The cast requires every fragment placed in the container to extend
            // BaseRegistrationFragment. When the container is empty after a pop, nothing is
            // reloaded.
            supportFragmentManager.addOnBackStackChangedListener {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (fragment != null) {
                    (fragment as BaseRegistrationFragment).reload()
                }
            }
        }catch (ex: NullPointerException){
            finish()
            Process.killProcess(Process.myPid())
            exitProcess(0)
        }

    }

    /**
     * The three entry screens close the activity. The listed step screens go back one back-stack
     * entry at once. Any other fragment type ignores back.
     */
    override fun onBack(fragment: Fragment) {
        if(fragment is PaymentPlansFragment){
            finish()
        }else if(fragment is AccessCodeRequestFragment){
            finish()
        }else if(fragment is PhoneNumberRequestFragment){
            finish()
        }else if(fragment is AccessCodeAcceptedFragment ||
            fragment is PhoneNumberVerificationFragment ||
            fragment is AccountSetupFragment            ||
            fragment is AboutYouFragment                ||
            fragment is CreatePinFragment               ||
            fragment is ConfirmPinFragment              ||
            fragment is ConfirmPaymentPlansFragment     ||
            fragment is CardDetailsFragment             ||
            fragment is FamilyMemberDetailsFragment     ||
            fragment is BioAboutYouFragment             ||
            fragment is BioVehicleDetailsFragment       ||
            fragment is MedicalInfoFragment             ||
            fragment is ApplyCodeFragment               ||
            fragment is StartDateFragment){
            supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so the system's default back handling never runs. With an empty
        // container, back does nothing.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null) {
            onBack(fragment)
        }
    }

    companion object {
        /**
         * This is the intent extra key. When it is true, the flow opens directly on the payment
         * plans screen.
         */
        const val MANAGE_SUBSCRIPTION_MODE = "manage_subscription_mode"
    }
}

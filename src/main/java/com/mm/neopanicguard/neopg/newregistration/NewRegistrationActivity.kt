/*
 * Hosts the registration screens as fragments in one container and picks the first screen from an
 * int extra on the launching intent. Fragments drive navigation through the RegistrationHelper
 * methods: add, replace, remove, back, the progress overlay and alerts. The currentFragment set by
 * add and replace decides how the back button behaves. proceedToNextActivity checks Google Play
 * services and then stores the Firebase instance token in Session.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.lokalise.sdk.Lokalise
import com.lokalise.sdk.LokaliseCallback
import com.lokalise.sdk.LokaliseUpdateError
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.views.RegistrationTextInputView
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity

class NewRegistrationActivity : BaseRegistrationActivity(), RegistrationHelper {

    companion object {
        const val FRAGMENT = "fragment"
    }

    private var mAlreadyCalledOnResume = false

    private var isDontShowAgainPermissionChecked = false

    /**
     * Set only by addFragment and replaceFragment. Removing or popping a fragment leaves it
     * unchanged, so it can still name a fragment that has left the screen.
     */
    private var currentFragment: Fragment? = null

    override fun proceedToNextActivity() {
        checkGooglePlayServicesAvailability()
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible again, not only on first creation.
        callPermissions()
    }

    override fun removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    override fun onBack(fragment: Fragment) {
        // Only addFragment puts transactions on the back stack, so this reverses the latest add. A
        // replace has no back stack entry to undo.
        supportFragmentManager.popBackStackImmediate()
    }

    override fun showProgress() {
        findViewById<FrameLayout>(R.id.loadingProgress).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        // Posted to the UI thread so background callbacks can call it. showProgress is not posted,
        // so it must be called on the main thread.
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loadingProgress).visibility = View.INVISIBLE
        }
    }

    override fun addFragment(fragment: Fragment) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(
            fragment.javaClass.simpleName).commit()
    }

    override fun replaceFragment(fragment: Fragment) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun presentAlert(error: String, textView: RegistrationTextInputView?) {
        // Built on the UI thread so it can be raised from background work. Every alert uses the
        // same title resource, shows the error text as its message and has an OK button that only
        // dismisses it.
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.bluetooth_warning_upper)
            builder.setMessage(error)
            builder.setPositiveButton(getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })
            val dialog = builder.create()
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_registration)

        supportActionBar?.hide()
        // A missing extra defaults to ordinal 0, which is SALES_SPLASH. An int with no matching
        // entry makes fromInt return null, which falls to the else branch.
        when (FRAGMENT_TYPE.fromInt(intent.getIntExtra(FRAGMENT, FRAGMENT_TYPE.SALES_SPLASH.ordinal))) {
            FRAGMENT_TYPE.SALES_SPLASH -> {

                // The callback is registered before updateTranslations starts, so the result
                // reaches it. Both an up-to-date and an updated bundle go to proceedToLogin, while
                // a failure raises an alert.
                Lokalise.addCallback(object: LokaliseCallback {
                    override fun onUpdateNotNeeded() {
                        //Translations are up to date
                        proceedToLogin()
                    }

                    override fun onUpdated(oldBundleId: Long, newBundleId: Long) {
                        //Translations have been updated
                        proceedToLogin()
                    }

                    override fun onUpdateFailed(error: LokaliseUpdateError) {
                        //Update failed
                        presentAlert("Failed to load settings, please restart the app")
                    }
                })

                Lokalise.updateTranslations()
            }
            FRAGMENT_TYPE.REGISTRATION_STEP_1 -> {
                replaceFragment(RegisterStep1Fragment.newInstance())
            }
            FRAGMENT_TYPE.PAYMENT_PLANS -> {
                replaceFragment(PaymentPlansFragment.newInstance())
            }
            else -> {
                System.out.print("Ooops!!")
            }
        }

        GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
        FirebaseApp.initializeApp(applicationContext)
    }

    override fun onBackPressed() {
        // On the payment plans screen, back finishes the activity only when Session.ACCESS_TOKEN
        // is set; otherwise the press is ignored. On ConfirmFragment without a token, it calls
        // loginToApp instead of the default handling.
        if (currentFragment is PaymentPlansFragment) {
            return if (Session.ACCESS_TOKEN != null) {
                finish()
            } else {
                //do nothing
            }
        } else if (currentFragment is ConfirmFragment && Session.ACCESS_TOKEN == null) {
            loginToApp()
        } else {
            super.onBackPressed()
        }
    }

    override fun loginToApp() {
    }

    fun proceedToLogin() {
    }


    private fun checkGooglePlayServicesAvailability() {
        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        // Any status other than SUCCESS shows the Play services error dialog. The dialog cannot be
        // cancelled, and dismissing it ends the process with System.exit(1).
        if (status != ConnectionResult.SUCCESS) {
            val error = GooglePlayServicesUtil.getErrorDialog(
                status,
                this, 69)
            error?.setCancelable(false)
            error?.setOnDismissListener {
                System.exit(1)
            }
            error?.show()
        } else {
            // The listener is tied to this activity's lifecycle. The token is only stored once
            // services are available.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this) { instanceIdResult ->
                Session.FCM_TOKEN = instanceIdResult.token
            }
        }
    }

    enum class FRAGMENT_TYPE(value: Int) {
        SALES_SPLASH(0),
        REGISTRATION_STEP_1(1),
        PAYMENT_PLANS(2);

        companion object {

            /**
             * Keys are ordinals, which here equal the constructor numbers 0 to 2. For example,
             * fromInt(1) gives REGISTRATION_STEP_1 and fromInt(7) gives null.
             */
            private val map = FRAGMENT_TYPE.values().associateBy(FRAGMENT_TYPE::ordinal)

            fun fromInt(type: Int) = map[type]
        }
    }
}

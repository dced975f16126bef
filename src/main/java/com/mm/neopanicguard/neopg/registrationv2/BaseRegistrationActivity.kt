/*
 * Hosts the registration and login screens: it shows error alerts and a loading overlay, stacks
 * fragments in fragment_container, logs in and runs a location-permission flow before it opens
 * ActionActivity_. Started with the ALARM extra, login becomes a local PIN check that closes the
 * alert instead of calling the server. callPermissions sends the permission requests and
 * onRequestPermissionsResult decides what happens next. The flags rationaleShown and
 * haveToAskPermissionsOnResume carry that decision across dialogs, visits to the settings screen
 * and onStart, which calls callPermissions again. Fragments register through
 * addPermissionsCallbackListener and are told once, at the next permission result.
 */
package com.mm.neopanicguard.neopg.registrationv2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.Const
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.ActionActivity
import com.mm.neopanicguard.neopg.activity.ActionActivity_
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment
import com.mm.neopanicguard.neopg.fragment.dialogs.OnPermissionsCallback
import com.mm.neopanicguard.neopg.fragment.dialogs.PermissionsCallbackEmmiter
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.ResetLinkSentFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ConfirmPinFragment
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2
import com.mm.neopanicguard.neopg.util.PermissionUtils
import com.mm.neopanicguard.neopg.util.SA
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.video.CameraManager
import com.mm.neopanicguard.neopg.video.CameraManager_
import com.segment.analytics.Traits
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseRegistrationActivity : AppCompatActivity(), IRegistrationHelper,
    PermissionsCallbackEmmiter {
    /**
     * Set once a location rationale has been shown. A later denial with no system rationale then
     * counts as permanent: for background location that opens app settings, and for foreground it
     * sets the don't-show-again flag. Reset only when both foreground permissions are granted
     * together.
     */
    var rationaleShown = false
    /**
     * Makes onStart re-run callPermissions and proceed on success, for when the user comes back
     * from settings or a rationale. Nothing here sets it back to false.
     */
    var haveToAskPermissionsOnResume = false
    /**
     * From the ALARM extra, default false. It is the only flag that switches loginToApp to the
     * local PIN path.
     */
    protected var fakeExit = false
    /**
     * From the FROM_ALARM extra. Like fakeExit it triggers camera initialisation, but it does not
     * change login.
     */
    protected var fakeExitFromAlarm = false
    /**
     * Filled by addPermissionsCallbackListener and emptied after each permission result, so every
     * listener fires at most once per registration.
     */
    protected val permissionsCallbacks: ArrayList<OnPermissionsCallback> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)

        fakeExit = intent.getBooleanExtra("ALARM", false)
        fakeExitFromAlarm = intent.getBooleanExtra("FROM_ALARM", false)
        if (fakeExit || fakeExitFromAlarm) {
            // just to acitvate camera
            val cameraManager = CameraManager_.getInstance_(this)
            // The camera is initialised only when recordingState is STATE_IDLE. Recording is enabled
            // only if both the profile setting and the constant allow it.
            if (cameraManager.recordingState == CameraManager.STATE_IDLE) {
                cameraManager.init(Session.PROFILE_VIDEORECORDING && Const.VIDEO_RECORDING)
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context sends resource lookups through the Lokalise SDK. The !! throws
        // if the framework passes a null context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onStart() {
        super.onStart()

        // After settings or a rationale, permissions are checked again and navigation happens only
        // when callPermissions returns true. Otherwise, when settings require a login footprint,
        // only the location service is started and the screen stays put.
        if (haveToAskPermissionsOnResume) {
            if (callPermissions()) {
                Utils.startLocationListenerService(this)
                proceedToNextActivity()
            }
        } else if (RegistrationManager_.getInstance_(this).settingsData?.data?.requireLoginFootprint == true) {
            if (callPermissions()) {
                Utils.startLocationListenerService(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // findViewById returns null when the current layout has no imageViewLoading, so the
        // spinner animation is skipped rather than crashing.
        val loadingImageView = findViewById<ImageView>(R.id.imageViewLoading)
        if (loadingImageView != null) {
            val rotate = AnimationUtils.loadAnimation(this, R.anim.reg_loading_rotate)
            loadingImageView.startAnimation(rotate)
        }
        // Re-registered on every resume, so the most recently resumed activity wins.
        BaseActivity.lastActiveActivity = this
    }

    override fun presentAlert(error: String) {
        runOnUiThread {
            // An activity that is finishing or destroyed cannot show a dialog, so the alert is
            // dropped.
            if (isFinishing or isDestroyed) return@runOnUiThread

            val builder = AlertDialog.Builder(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.alert_dialog_rounded, null)
            builder.setView(view)

            val dialog = builder.create()

            // Only the exact text "Invalid login" shows the title and icon, with the message as
            // the title. Any other message goes into the subtitle.
            if (error == "Invalid login") {
                view.findViewById<TextView>(R.id.error_title_text_view).visibility = View.VISIBLE
                view.findViewById<ImageView>(com.mm.hollieguard.R.id.icon_image_view).visibility = View.VISIBLE

                view.findViewById<TextView>(R.id.error_title_text_view)?.text = error
            } else {
                view.findViewById<TextView>(R.id.error_subtitle_text_view)?.text = error
            }

            dialog.setCanceledOnTouchOutside(true)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()


            // The dialog closes itself after 3000 ms unless it was already dismissed. The timer
            // cancels itself so its thread stops after this single run.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }, 3000)
        }
    }

    override fun showProgress(title: String?) {
        runOnUiThread {
            // The current layout must contain textViewLoadingTitle and viewLoading. A null title
            // leaves the text empty.
            findViewById<TextView>(R.id.textViewLoadingTitle).text = title

            findViewById<ConstraintLayout>(R.id.viewLoading).visibility = View.VISIBLE
        }
    }

    override fun hideProgress() {
        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.viewLoading).visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // Back presses are not forwarded to super
        val currentFragment = supportFragmentManager
            .findFragmentById(R.id.fragment_container)
    }

    /**
     * Each fragment goes on the back stack under its class's simple name, and removeFragment
     * counts on these entries. commitAllowingStateLoss lets this run even after the state has been
     * saved.
     */
    override fun addFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment)
            .addToBackStack(fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    /**
     * Not added to the back stack, so removeFragment cannot pop back to what was replaced.
     * commit() throws if it is called after the state has been saved.
     */
    override fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * Pops two entries for ConfirmPinFragment, three for ResetLinkSentFragment and one for any
     * other fragment. Each pop runs at once and is a no-op when the stack is already empty.
     */
    override fun removeFragment(fragment: Fragment) {
        if (fragment is ConfirmPinFragment) {
            supportFragmentManager.popBackStackImmediate()
            supportFragmentManager.popBackStackImmediate()
        } else if (fragment is ResetLinkSentFragment) {
            supportFragmentManager.popBackStackImmediate()
            supportFragmentManager.popBackStackImmediate()
            supportFragmentManager.popBackStackImmediate()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun loginToApp(withPhoneAndPin: Boolean, pinEntry: PinEntryEditTextV2?) {
        // No network login happens in fake-exit mode. When the PIN listener reports isDuress false,
        // the alert is closed and ActionActivity opens. When it reports true, nothing happens.
        if (fakeExit) {
            // isTestAlert and mode are ignored; only isDuress decides.
            val onPinEnterListener = NewPinCodeFragment.OnPinEnterListener { isDuress, isTestAlert, mode ->
                if (!isDuress) {
                    finish()
                    val eventId = Session.EVENT_ID
                    Session.appState = Storage.AppState.TRACK

                    // Camera teardown runs in a coroutine off the main thread. The observer is
                    // cleared first so stopping the recording reports to no one.
                    GlobalScope.launch {
                        val cameraManager = CameraManager_.getInstance_(this@BaseRegistrationActivity)
                        cameraManager.observer = null
                        cameraManager.stopRecording()
                        cameraManager.releaseCamera()
                    }

                    Utils.closeAlert(RegistrationManager_.getInstance_(this@BaseRegistrationActivity).apiAction)

                    // A fresh event ID is made before ActionActivity starts, after the alert has
                    // been closed under the current action.
                    Session.updateEventID()
                    val intent = ActionActivity.newIntent(
                            applicationContext,
                            true,
                            true,
                            true
                    )
                    startActivity(intent)
                    Session.REGULAR_LOGOUT = false
                }
            }

            // The stored PIN is handed to the fragment, which checks entries against it.
            val fragment = NewPinCodeFragment.newInstance(
                    33, false,
                    Storage.getInstance(applicationContext).pin
            )
            fragment.onPinEnterListener = onPinEnterListener
            addFragment(fragment)
        } else {
            // Both callbacks switch to the UI thread before touching views.
            val onLoginListener = object : RegistrationManager.Callback {
                override fun onSuccess() {
                    runOnUiThread {
                        hideProgress()
                        // Moves on at once only if location is already fully granted. Otherwise
                        // the request started here ends in onRequestPermissionsResult, which
                        // proceeds later.
                        if (callPermissions()) {
                            proceedToNextActivity()
                        }
                    }
                }

                override fun onError(error: String?) {
                    runOnUiThread {
                        hideProgress()

                        error?.let {
                            presentAlert(it)
                            // Only an exact "Invalid login" error clears the PIN field so the user
                            // can type it again.
                            if (it == "Invalid login" && pinEntry != null) {
                                pinEntry.setText("")
                            }
                        }
                    }
                }
            }

            showProgress()
            // Phone login uses the session's country code, phone number and PIN. Otherwise the
            // session's email and password are used.
            if (withPhoneAndPin) {
                RegistrationManager_.getInstance_(this).loginToAppWithPhone(
                        Session.getInstance().countryCode2,
                        Session.getInstance().phoneNumber,
                        Session.getInstance().pin,
                        onLoginListener
                )
            } else {
                RegistrationManager_.getInstance_(this).loginToAppWithEmail(
                        Session.getInstance().email,
                        Session.getInstance().password,
                        onLoginListener
                )
            }
        }
    }

    /**
     * Returns true only when nothing needs asking: foreground location is granted and, on Q and
     * above, background location too. If foreground is missing, a prompt is shown and the request
     * runs when it is confirmed. If only background is missing on Q and above, it is requested
     * straight away. Both of these return false.
     */
    fun callPermissions(): Boolean {
        if (!PermissionUtils.isPermissionsGranted(this, PermissionUtils.getLocationPermissions())) {
            PermissionUtils.presentPromptForThePermission(this, PermissionUtils.getLocationPermissions()[0]) { _, _ ->
                ActivityCompat.requestPermissions(this, PermissionUtils.getLocationPermissions(), PermissionUtils.MULTIPLE_PERMISSIONS)
            }
        } else {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    !PermissionUtils.isPermissionsGranted(this, PermissionUtils.getLocationBackgroundPermission())) {
                // Background location is requested on its own, only once foreground is granted.
                // Keep MULTIPLE_PERMISSIONS so onRequestPermissionsResult handles this result.
                ActivityCompat.requestPermissions(this, PermissionUtils.getLocationBackgroundPermission(), PermissionUtils.MULTIPLE_PERMISSIONS)
                false
            } else {
                true
            }
        }

        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Every listener is told about any permission result, whatever the request code.
        for (callback in permissionsCallbacks) {
            callback.permissionsHandled()
        }
        permissionsCallbacks.clear()

        when (requestCode) {
            PermissionUtils.MULTIPLE_PERMISSIONS -> {
                val locationGranted = PermissionUtils.isPermissionsGranted(this, PermissionUtils.getLocationPermissions())
                if (locationGranted) {
                    // Only a two-permission result with both granted resets the rationale state
                    // and records location_allowed. A background-only result (size 1) never
                    // reaches this.
                    if (permissions.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Storage.getInstance(this).dontShowAgainPermissionChecked = false
                        rationaleShown = false
                        SA.identify(Traits().putValue(SA.IdentifyField.location_allowed.value, true))
                    }
                    // Below Q there is no separate background permission, so foreground access is
                    // enough to go on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if (RegistrationManager_.getInstance_(this).settingsData?.data?.requireLoginFootprint == true) {
                            Utils.startLocationListenerService(this)
                        } else if (permissions[0] != Manifest.permission.READ_CONTACTS && permissions[0] != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                            proceedToNextActivity()
                        }
                    } else {
                        if (PermissionUtils.isPermissionsGranted(this, PermissionUtils.getLocationBackgroundPermission())) {
                            if (RegistrationManager_.getInstance_(this).settingsData?.data?.requireLoginFootprint == true) {
                                Utils.startLocationListenerService(this)
                            } else if (permissions[0] != Manifest.permission.READ_CONTACTS && permissions[0] != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                                proceedToNextActivity()
                            }
                        } else {
                            // On the first background denial the rationale is shown once and
                            // handling stops here.
                            if (permissions.size == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                                if (!rationaleShown) {
                                    PermissionUtils.showRationale(this, PermissionUtils.getLocationBackgroundPermission())
                                    rationaleShown = true
                                    return
                                }
                            }

                            if (Storage.getInstance(this).dontShowAgainPermissionChecked) {
                                PermissionUtils.showRationale(this, PermissionUtils.getLocationBackgroundPermission())
                                haveToAskPermissionsOnResume = true
                            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PermissionUtils.getLocationBackgroundPermission()[0])) {
                                PermissionUtils.showRationale(this, PermissionUtils.getLocationBackgroundPermission())
                                rationaleShown = true
                            } else {
                                // If a rationale was already shown and the system no longer offers
                                // one, the denial is treated as permanent: app settings open and
                                // onStart asks again. With no rationale shown yet, the request is
                                // simply repeated.
                                if (rationaleShown) {
                                    Storage.getInstance(this).dontShowAgainPermissionChecked = true
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    val uri = Uri.fromParts("package", packageName, null)
                                    intent.data = uri
                                    startActivity(intent)
                                    haveToAskPermissionsOnResume = true
                                } else {
                                    callPermissions()
                                }
                            }
                        }
                    }
                } else {
                    // When only coarse location was granted, fine location is requested on its own
                    // and handling waits for that result.
                    if (PermissionUtils.isPermissionsGranted(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)) &&
                            !PermissionUtils.isPermissionsGranted(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PermissionUtils.MULTIPLE_PERMISSIONS)
                        return
                    }

                    // Mirrors the background branch, but a permanent foreground denial shows the
                    // rationale again instead of opening settings.
                    if (Storage.getInstance(this).dontShowAgainPermissionChecked) {
                        PermissionUtils.showRationale(this, PermissionUtils.getLocationPermissions())
                        haveToAskPermissionsOnResume = true
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PermissionUtils.getLocationPermissions()[0])) {
                        PermissionUtils.showRationale(this, PermissionUtils.getLocationPermissions())
                        rationaleShown = true
                    } else {
                        if (rationaleShown) {
                            Storage.getInstance(this).dontShowAgainPermissionChecked = true
                            PermissionUtils.showRationale(this, PermissionUtils.getLocationPermissions())
                            haveToAskPermissionsOnResume = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing the task means Back cannot return to the registration screens. Subclasses may
     * override where they go.
     */
    protected open fun proceedToNextActivity() {
        val intent = Intent()
        intent.setClass(this, ActionActivity_::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Flashes the red background for 1000 ms and then puts back the previous drawable. Handler()
     * uses the calling thread's looper, so this must be called from the main thread.
     */
    override fun playRed(view: View) {
        val bg = view.background
        view.background = resources.getDrawable(R.drawable.main_registration_red_background)

        Handler().postDelayed({
            view.background = bg
        }, 1000)
    }

    override fun onSwitchLoginWay(fragment: Fragment) {
        // Throws when called unless a subclass overrides it.
        throw NotImplementedError()
    }

    /**
     * Kept only until the next onRequestPermissionsResult clears the list.
     */
    override fun addPermissionsCallbackListener(callback: OnPermissionsCallback) {
        permissionsCallbacks.add(callback)
    }
}

/*
 * Serves as the entry screen. It makes sure app settings are loaded, fetching them first if needed
 * and ending the process if that fetch fails. It then reads the welcome slides, animates the logo
 * upward, and fades in the video and button area. While the screen is resumed, a Timer cycles
 * through the slides every four seconds behind a white fade, and onPause stops it. Login goes
 * through a biometric prompt when possible and otherwise opens LoginActivity. Automatic login on
 * start and biometric login both end in loginCallback. Measuring a sample text also gives a screen
 * density scale that is stored in Session.
 */
package com.mm.neopanicguard.neopg.registrationv2

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.ActionActivity_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.mask.AppAppearanceManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.biometric.BiometricAuthListener
import com.mm.neopanicguard.neopg.registrationv2.biometric.BiometricUtil
import com.mm.neopanicguard.neopg.registrationv2.login.LoginActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.RegistrationActivity
import com.mm.neopanicguard.neopg.registrationv2.state.StateManager
import com.mm.neopanicguard.neopg.registrationv2.views.PagerView
import com.mm.neopanicguard.neopg.util.PermissionUtils
import com.stripe.android.PaymentConfiguration

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

class SplashSlideshowActivity : BaseRegistrationActivity(), BiometricAuthListener {

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so onResume replaces this field with
     * a new instance each time instead of reusing it.
     */
    var timer = Timer()
    /**
     * Holds the parsed welcome-slides JSON, which readSlides sets. While it is null, onResume
     * starts no slideshow.
     */
    private var config: JSONObject? = null
    /**
     * Index of the next slide to show. The slideshow advances it after each displayed page and
     * wraps it back to zero at the page count.
     */
    var currentPage = 0
    /**
     * Set by the first back press and cleared again two seconds later by a delayed Handler post.
     */
    var doubleBackToExitPressedOnce = false

    /**
     * The mask's duress-PIN runnable opens the login screen only when one of the inherited
     * fake-exit flags is set; otherwise it does nothing. Loading the settings, and with them the
     * slides, is left to ensureSettingsThenAnimate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_slideshow)

        Session.changePhonePromptShown = false
        if (AppAppearanceManager.isMaskEnabled()) {
            val baseMaskView = AppAppearanceManager.showMask(this)
            baseMaskView?.loginOnDuressPinRunnable = Runnable {
                if (fakeExit || fakeExitFromAlarm) {
                    startLoginActivity(true)
                }
            }
        }

        Glide.with(this).load(R.drawable.semitransparent_mask).into(findViewById<ImageView>(R.id.semitransparentMask))
        ensureSettingsThenAnimate(this)
    }

    /**
     * Runs only from proceedAnimation, on the UI thread. It does nothing when the settings are
     * still null or the activity has already been destroyed, so views are never set up on a dead
     * screen.
     */
    private fun readSlides() {
        if (RegistrationManager_.getInstance_(this).settingsData != null) {
            if (!this@SplashSlideshowActivity.isDestroyed) {
                // Stripe is configured only when the settings carry a payment key.
                RegistrationManager_.getInstance_(this).settingsData?.data?.userPaymentStripe?.key?.let {
                    PaymentConfiguration.init(
                        this,
                        it
                    )
                }

                try {
                    // The slides are copied into Session only once. Later calls reuse the cached
                    // string, even if newer settings hold different slides.
                    if (Session.getInstance().welcomeScreenSlides == null) {
                        Session.getInstance().welcomeScreenSlides =
                            RegistrationManager_.getInstance_(this).settingsData?.data?.welcomeScreenSlides
                    }
                } catch (e: NullPointerException) {
                    // Settings data is unusable, so the app is closed
                    this@SplashSlideshowActivity.finish()

                    android.os.Process.killProcess(android.os.Process.myPid())
                    System.exit(0)
                }

                if (Session.getInstance().welcomeScreenSlides != null) {
                    config = JSONObject(Session.getInstance().welcomeScreenSlides)

                    Glide.with(this).load(config!!.optString("logo")).into(findViewById<ImageView>(R.id.imageViewLogo))

                    try {
                        // A missing or malformed "pages" array is only printed here, and the pager
                        // keeps its previous page count.
                        findViewById<PagerView>(R.id.pagerView).totalPages =
                            config!!.getJSONArray("pages").length()
                    } catch (e: Exception) {
                        System.out.print(e)
                    }
                }

                // A value of 1 hides the register button and relabels the login text. INVISIBLE
                // keeps the button's space in the layout.
                val hideRegistrationPage = RegistrationManager_.getInstance_(this).settingsData?.data?.hideRegistrationPage ?: 0
                if (hideRegistrationPage == 1) {
                    findViewById<Button>(R.id.buttonSubmit).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.textViewLogin).setText(R.string.login)
                }

                // Credentials are read from Storage at click time, so changes saved after the
                // screen opened are used.
                findViewById<TextView>(R.id.textViewLogin).setOnClickListener {
                    timer.cancel()
                    val countryCode2 = Storage.getInstance(this).countryCode2
                    val phone = Storage.getInstance(this).phone
                    val pincode = Storage.getInstance(this).pincode

                    val login = Storage.getInstance(this).login
                    val pass = Storage.getInstance(this).pass

                    // The prompt is offered only when biometrics are on and a PIN or password is
                    // stored. On success, phone login wins when country code, phone and PIN are
                    // all non-empty. Email login is used when login and password are both
                    // non-empty. Otherwise nothing happens.
                    if (BiometricUtil.getBiometricsEnabled() && (pincode.isNotEmpty() || pass.isNotEmpty())) {
                        BiometricUtil.showBiometricPrompt(activity = this, listener = object : BiometricAuthListener {
                            override fun onBiometricAuthenticationSuccess(result: BiometricPrompt.AuthenticationResult) {
                                if (countryCode2.isNotEmpty() && phone.isNotEmpty() && pincode.isNotEmpty()) {
                                    showProgress()
                                    RegistrationManager_.getInstance_(this@SplashSlideshowActivity)
                                            .loginToAppWithPhone(
                                                    countryCode2,
                                                    phone,
                                                    pincode,
                                                    loginCallback
                                            )
                                } else if (login.isNotEmpty() && pass.isNotEmpty()) {
                                    showProgress()
                                    RegistrationManager_.getInstance_(this@SplashSlideshowActivity)
                                            .loginToAppWithEmail(login, pass, loginCallback)
                                }
                            }

                            override fun onBiometricAuthenticationError(errorCode: Int, errorMessage: String) {
                                // Only the negative button falls back to the manual login screen.
                                // Any other error leaves the user on this screen.
                                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                    startLoginActivity()
                                }
                            }
                        }, cryptoObject = null, allowDeviceCredential = false)
                    } else {
                        startLoginActivity()
                    }
                }

                findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
                    timer.cancel()
                    startActivity(Intent(this, RegistrationActivity::class.java))
                }

                // The !! throws if the settings hold no data object. When the auto-login flag is
                // false, the last access token is cleared so no earlier session is carried over.
                val shouldResetToken = RegistrationManager_.getInstance_(
                    this
                ).settingsData?.data!!.bt_new_autologin
                if (!shouldResetToken) {
                    Session.getInstance().setLastAccessToken("")
                }

                val countryCode2 = Storage.getInstance(this).countryCode2
                val phone = Storage.getInstance(this).phone
                val pincode = Storage.getInstance(this).pincode
                val login = Storage.getInstance(this).login
                val pass = Storage.getInstance(this).pass
                // Uses the same phone-before-email order as the biometric path, and shows progress
                // only when one of the two logins actually starts.
                if (shouldAutoLogin()) {
                    if (countryCode2.isNotEmpty() && phone.isNotEmpty() && pincode.isNotEmpty()) {
                        showProgress()
                        RegistrationManager_.getInstance_(this@SplashSlideshowActivity).loginToAppWithPhone(
                            countryCode2,
                            phone,
                            pincode,
                            loginCallback
                        )
                    } else if (login.isNotEmpty() && pass.isNotEmpty()) {
                        showProgress()
                        RegistrationManager_.getInstance_(this@SplashSlideshowActivity).loginToAppWithEmail(login, pass, loginCallback)
                    }
                }

                // Captured in pixels before any shrinking, so decreaseFontSize can compare the
                // final size against it.
                initialTextSize = findViewById<TextView>(R.id.textViewCalculateSize).textSize

                decreaseFontSize()
            }
        }
    }

    /**
     * Shrinks the sample text by 1 sp per pass until the string fits on two lines or fewer,
     * waiting one layout pass each time. Example: 48 px at a scaled density of 3 is 16 sp, so the
     * next pass sets 15 sp (45 px). If it settles at 42 px, the stored scale is 42 / 48 = 0.875.
     */
    private fun decreaseFontSize() {
        getTextLineCount(findViewById(R.id.textViewCalculateSize), getString(R.string.reg_edit_emergency_group)) {
            if (it > 2) {
                val fontSize = findViewById<TextView>(R.id.textViewCalculateSize).textSize / resources.displayMetrics.scaledDensity
                findViewById<TextView>(R.id.textViewCalculateSize).setTextSize(fontSize - 1)
                decreaseFontSize()
            } else {
                Session.screenDensityScale = findViewById<TextView>(R.id.textViewCalculateSize).textSize / initialTextSize.toFloat()
            }
        }
    }

    /**
     * The line count is valid only after layout, so the text is set first and the count is read in
     * a posted callback.
     */
    private fun getTextLineCount(textView: TextView, text: String, lineCount: (Int) -> Unit) {
        textView.text = text
        textView.post { lineCount(textView.lineCount) }
    }

    var initialTextSize = 0f

    /**
     * RegistrationManager may call back off the main thread, so both branches move to the UI
     * thread. On success, progress is not hidden, and this screen stays in the back stack unless
     * the mask is enabled.
     */
    val loginCallback: RegistrationManager.Callback = object : RegistrationManager.Callback {
        override fun onSuccess() {
            runOnUiThread {
                this@SplashSlideshowActivity.timer.cancel()
                val intent = Intent()
                intent.setClass(this@SplashSlideshowActivity, ActionActivity_::class.java)
                startActivity(intent)

                if (AppAppearanceManager.isMaskEnabled()) {
                    this@SplashSlideshowActivity.finish()
                }
            }
        }

        override fun onError(error: String?) {
            runOnUiThread {
                this@SplashSlideshowActivity.hideProgress()
                if (error != null) {
                    this@SplashSlideshowActivity.presentAlert(error)
                }
            }
        }
    }

    companion object {

        /**
         * Lives in the companion and takes the activity as a parameter. If the settings fetch
         * fails, the app closes and its process is killed, because nothing on this screen can run
         * without settings.
         */
        private fun ensureSettingsThenAnimate(activity: SplashSlideshowActivity) {
            if (RegistrationManager_.getInstance_(activity).settingsData == null) {
                RegistrationManager_
                    .getInstance_(activity)
                    .getAppSettings(object : RegistrationManager.Callback {
                        override fun onSuccess() {
                            proceedAnimation(activity)
                        }

                        override fun onError(error: String) {
                            activity.runOnUiThread {
                                activity.finish()

                                android.os.Process.killProcess(android.os.Process.myPid())
                                System.exit(0)
                            }
                        }
                    })
            } else {
                proceedAnimation(activity)
            }
        }

        /**
         * Posts to the UI thread because the settings callback may arrive on another thread. The
         * logo moves up by a quarter of the screen height over 1000 ms, for example 500 px on a
         * 2000 px tall display. The video and buttons fade in only after that move ends.
         */
        private fun proceedAnimation(activity: SplashSlideshowActivity) {
            activity.runOnUiThread {
                activity.readSlides()
                val display = activity.windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                val height = size.y
                activity.findViewById<ImageView>(R.id.imageViewLogo).animate().yBy(-height / 4f).setDuration(1000)
                    .withEndAction {
                        activity.findViewById<VideoView>(R.id.mediaPlayerVideoView).animate().alpha(1f)
                        activity.findViewById<LinearLayout>(R.id.linearLayoutButtonRoot).animate().alpha(1f)
                    }
            }
        }

        @Suppress("unused")
        private fun loopVideo(mp: MediaPlayer) {
            mp.isLooping = true
        }
    }

    /**
     * Restarts the slideshow from the stored currentPage. The first tick runs at once, and each
     * later tick comes 4000 ms after the previous one, on the Timer's own thread.
     */
    override fun onResume() {
        super.onResume()
        StateManager.isStateRestored = false
        config?.let {
            val pages: JSONArray = it.getJSONArray("pages")
            timer.cancel()
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // With several pages, the white overlay snaps to transparent and then
                        // fades to opaque over 500 ms before the content swaps. With a single
                        // page, it just fades out, and the same page is reapplied on every tick.
                        if (pages.length() > 1) findViewById<View>(R.id.viewWhite).alpha = 0f
                        findViewById<View>(R.id.viewWhite).animate()
                            .alpha(if (pages.length() == 1) 0f else 1f)
                            .withEndAction {
                                // Entries that are not JSON objects are skipped without advancing
                                // currentPage.
                                val pageObj = pages.get(currentPage)

                                if (pageObj is JSONObject) {
                                    runOnUiThread {
                                        if (!isDestroyed) {
                                            Glide.with(this@SplashSlideshowActivity).load(
                                                pageObj.optString(
                                                "background"
                                            )
                                            ).into(
                                                findViewById<ImageView>(R.id.imageViewBackground)
                                            )
                                            Glide.with(this@SplashSlideshowActivity).load(
                                                pageObj.optString(
                                                    "small_image"
                                                )
                                            ).into(findViewById<ImageView>(R.id.imageViewSmall))
                                            // Color.parseColor accepts only the formats it knows,
                                            // such as "#RRGGBB". The same color tints the small
                                            // image and the pager dots.
                                            val color =
                                                Color.parseColor(pageObj.optString("small_image_color"))
                                            findViewById<ImageView>(R.id.imageViewSmall).setColorFilter(
                                                color,
                                                PorterDuff.Mode.SRC_ATOP
                                            )
                                            findViewById<TextView>(R.id.textViewTitle).text =
                                                pageObj.optString("title")
                                            findViewById<TextView>(R.id.textViewSubtitle).text =
                                                pageObj.optString("subtitle")
                                            findViewById<PagerView>(R.id.pagerView).color = color
                                            findViewById<PagerView>(R.id.pagerView).currentPage =
                                                currentPage
                                            // Example: with 3 pages, index 2 becomes 3 and then 0.
                                            currentPage++
                                            currentPage %= pages.length()
                                        }
                                    }
                                }
                                // Fades the overlay back out over 500 ms after the swap, so the
                                // new page shows through.
                                if (pages.length() > 1) {
                                    findViewById<View>(R.id.viewWhite).animate()
                                        .alpha(0f).duration = 500
                                }
                            }
                            .duration = 500
                    }
                }
            }, 0, 4000)
        }
    }

    /**
     * Stops the slides while the screen is hidden. onResume builds a new Timer.
     */
    override fun onPause() {
        super.onPause()
        timer.cancel()
    }

    /**
     * Passes the inherited fake-exit flags and the mask origin on to LoginActivity as extras.
     */
    private fun startLoginActivity(fromMask: Boolean = false) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("ALARM", fakeExit)
        intent.putExtra("FROM_ALARM", fakeExitFromAlarm)
        intent.putExtra("FROM_MASK", fromMask)
        startActivity(intent)
    }

    /**
     * Returns false when a fake exit is active, location permissions are missing, or auto-login is
     * turned off locally. Otherwise the server flag decides, and the !! throws if the settings
     * data is null.
     */
    private fun shouldAutoLogin(): Boolean {
        if (fakeExit || fakeExitFromAlarm) return false
        if (!PermissionUtils.isPermissionsGranted(
                this,
                PermissionUtils.getLocationPermissions()
            )
        ) {
            return false
        }
        if (!Storage.getInstance(this).isAutologinEnabled) {
            return false
        }

        return RegistrationManager_.getInstance_(this).settingsData?.data!!.bt_new_autologin
    }

    /**
     * The interface methods are left empty. The login prompt reports to its own anonymous listener
     * instead.
     */
    override fun onBiometricAuthenticationError(errorCode: Int, errorMessage: String) {
    }

    override fun onBiometricAuthenticationSuccess(result: BiometricPrompt.AuthenticationResult) {
    }

    override fun onBack(fragment: Fragment) {

    }

    /**
     * The first press only shows a toast. A second press within two seconds finishes the activity.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finish()
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

        Handler(Looper.getMainLooper()).postDelayed(Runnable { doubleBackToExitPressedOnce = false }, 2000)
    }
}

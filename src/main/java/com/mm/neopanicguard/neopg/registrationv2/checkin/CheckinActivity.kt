/*
 * Runs a ten-second countdown, then geocodes the last known location and posts a check-in to the
 * server. On success it shows a confirmation and closes; on failure it shows an error dialog.
 * Cancel stops the timer so nothing is sent, while send now skips the wait by calling the timer's
 * finish handler directly. In the checkinEnd tutorial flow no timer runs, and send now just closes
 * the screen.
 */
package com.mm.neopanicguard.neopg.registrationv2.checkin

import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.maps.model.LatLng
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.JourneyFragment
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.Utils

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap

class CheckinActivity : AppCompatActivity()  {
    private var activityInterface: ActivityInterface? = null

    /**
     * Created at the end of onCreate; getAddress dereferences it with !!, so getAddress must not
     * run before then.
     */
    var geocoder : Geocoder? = null

    /**
     * Seconds shown on the countdown label; each timer tick takes one off, so the first tick shows
     * 9.
     */
    var countdown = 10

    /**
     * Built on first use, which here happens inside the check-in coroutine, with the root URL
     * taken from RootUrlUtils.
     */
    internal val serverApiAction: ServerApiAction by lazy{
        val serverApiAction = ServerApiAction_(this)
        serverApiAction.setRootUrl(RootUrlUtils(this).getRootUrl())
        serverApiAction
    }

    var timer: CountDownTimer = object: CountDownTimer(10 * 1000 + 1, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            countdown--
            findViewById<TextView>(R.id.countdownLabel).text = countdown.toString()
        }
        override fun onFinish() {
            // onFinish is also called directly from the send-now click, so view changes are posted
            // to the UI thread either way.
            runOnUiThread {
                findViewById<TextView>(R.id.countdownLabel).visibility = View.GONE
                findViewById<TextView>(R.id.textViewCancel).visibility = View.GONE
            }
            // Geocoding and the network call run in a background coroutine. GlobalScope is not
            // tied to this activity, so the work continues even if the activity finishes.
            GlobalScope.launch {
                var address: String? = null

                // An IOException from the geocoder is logged and leaves address null, so
                // location_address is left out. No geocoder match yields an empty string, which is
                // still sent.
                try {
                    address =
                            getAddress(LatLng(Session.lastLocation.latitude, Session.lastLocation.longitude))
                } catch (e: IOException) {
                    Log.d(JourneyFragment.TAG, "getAddressByCoord: e = " + e.message)
                }

                val params = LinkedMultiValueMap<String, String>()
                if (address != null) {
                    params.add("location_address", address)
                }

                params.add("latitude", Session.lastLocation.latitude.toString())
                params.add("longitude", Session.lastLocation.longitude.toString())

                // A null response counts as failure, and the dialog then has no message.
                val checkinResponse = serverApiAction.checkin(params)
                if (checkinResponse?.isSuccess == true) {
                    runOnUiThread {
                        val textViewCancel = findViewById<TextView>(R.id.textViewCancel)
                        textViewCancel.visibility = View.VISIBLE
                        textViewCancel.setText(R.string.check_in_sent)
                        textViewCancel.setTextColor(resources.getColor(R.color.checkin_green))
                        findViewById<Button>(R.id.send_now_button).visibility = View.INVISIBLE
                        findViewById<LinearLayout>(R.id.cancel_root).background = null
                    }
                    runOnUiThread {
                        // Closes the activity one second after the success text appears, giving
                        // the user time to read it.
                        Handler().postDelayed({
                            finish()
                        }, 1000)
                    }
                } else {
                    runOnUiThread {
                        val dialogBuilder =
                                AlertDialog.Builder(this@CheckinActivity)
                        dialogBuilder.setTitle(R.string.bluetooth_warning_upper)
                        dialogBuilder.setMessage(checkinResponse?.flatError())
                        // Pressing OK also closes the activity, whatever the failure was.
                        dialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
                            finish()
                            dialog.dismiss()
                        }
                        dialogBuilder.show()
                    }
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context so string resources come from Lokalise.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)
        setContentView(com.mm.neopanicguard.neopg.R.layout.activity_checkin)
        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)
        findViewById<TextView>(R.id.textViewCancel).setOnClickListener {
            // Cancelling first means onFinish never fires, so no check-in is sent.
            timer.cancel()
            finish()
        }

        findViewById<Button>(R.id.send_now_button).setOnClickListener {
            val flowType = TutorialPresenter.instance.currentFlow?.flowType
            if (flowType != TutorialPresenter.FlowType.checkinEnd) {
                findViewById<LinearLayout>(R.id.cancel_root).background = null
                timer.cancel()
                // Calling onFinish by hand sends the check-in immediately instead of waiting out
                // the countdown.
                timer.onFinish()
                findViewById<Button>(R.id.send_now_button).visibility = View.GONE
            } else {
                // In the checkinEnd flow the button only moves on by closing the screen; nothing
                // is sent.
                timer.cancel()
                finish()
            }
        }

        val flowType = TutorialPresenter.instance.currentFlow?.flowType
        if (flowType != TutorialPresenter.FlowType.checkinEnd) {
            timer.start()
        } else {
            // The timer never starts here, so the countdown area is hidden and the button reads
            // next.
            findViewById<Button>(R.id.send_now_button).text = getString(R.string.next)
            findViewById<LinearLayout>(R.id.cancel_root).visibility = View.GONE
        }

        geocoder = Geocoder(this)
    }

    override fun onResume() {
        super.onResume()
        BaseActivity.lastActiveActivity = this
    }

    override fun onDestroy() {
        // Stops a pending countdown so onFinish cannot send a check-in after the activity is gone.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Returns the address lines of the first geocoder match, joined with the platform line
     * separator. For example, two lines come back separated by a newline on Android, and no match
     * gives an empty string.
     */
    @Throws(IOException::class)
    fun getAddress(latLng: LatLng): String {
        val geocoder = this.geocoder
        val addresses =
            geocoder!!.getFromLocation(latLng.latitude, latLng.longitude, 1)

        if (addresses == null || addresses.isEmpty()) {
            return ""
        } else {
            val address = addresses[0]
            val addressFragments = ArrayList<String>()

            for (i in 0..address.maxAddressLineIndex) {
                addressFragments.add(address.getAddressLine(i))
            }

            return TextUtils.join(System.getProperty("line.separator"), addressFragments)
        }
    }
}

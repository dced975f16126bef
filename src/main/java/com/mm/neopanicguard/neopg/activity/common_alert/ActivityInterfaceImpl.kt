/*
 * Acts as the alert host for one activity. It listens for shake broadcasts, fills a progress wheel
 * while the shaking goes on and rolls it back once the shaking stops, and raises the alarm when
 * the wheel reports a state change. The shake state (isShake, lastTimeStamp, acceleration and
 * stepsToIncress) is shared by the broadcast receiver, which runs on the main thread, and by two
 * java.util.Timer threads. stateChanged moves the session from TRACK to ALARM and starts the
 * current profile's response. The are-you-safe dialog leads to the PIN fragment through
 * onUserAnswer, which uses the alert fragment stored by showNewAreYouSafeDialog.
 */
package com.mm.neopanicguard.neopg.activity.common_alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.delorme.inreachapp.service.InReachManagerPG
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.BaseAlertFragment
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment
import com.mm.neopanicguard.neopg.receiver.BackgroundSensorEventListener
import com.mm.neopanicguard.neopg.service.LocationService
import com.mm.neopanicguard.neopg.util.L
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class ActivityInterfaceImpl(val activity: AppCompatActivity, private val locationService: LocationService) : ActivityInterface,
        NewAreYouSafeNowDialog.OnUserAnswerListener {

    private lateinit var profileNameTextView: TextView
    private lateinit var progressLayout: View
    private lateinit var shakeProgressWheel: ProgressWheelWithAlarm
    private var sensorListener: BackgroundSensorEventListener? = null
    /**
     * Becomes true on the first shake broadcast and false once more than 400 ms pass with no new
     * broadcast; the fill timer starts the rollback when it turns false.
     */
    var isShake: Boolean = false
    /**
     * Time of the latest shake broadcast in milliseconds; both timers compare it with the current
     * time.
     */
    var lastTimeStamp: Long = 0
    /**
     * Records whether the receiver is registered, so stopAccelerometerTracking unregisters it only
     * once.
     */
    private var isShakeEventReceiver: Boolean = false
    var baseAlertFragment: BaseAlertFragment? = null
    /**
     * Amount passed to decrementProgress on each rollback tick; it grows during a rollback and
     * goes back to 0 when the rollback ends.
     */
    var acceleration = 0
    /**
     * Rollback ticks left before acceleration grows; it is reset to 10 each time acceleration
     * grows or the rollback ends.
     */
    var stepsToIncress = 10
    override val apiAction: ServerApiAction = ServerApiAction_(activity)

    private val mShakeEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lastTimeStamp = Calendar.getInstance().timeInMillis
            // Only the first broadcast of a shake sets up the layout and starts the fill timer;
            // later broadcasts just refresh lastTimeStamp. The progress layout is shown only when
            // the profile has its alarm flag set.
            if (!isShake) {
                profileNameTextView.text = Session.PROFILE_CURRENT
                profileNameTextView.visibility = View.INVISIBLE
                if (Session.PROFILE_ALARM) {
                    progressLayout.visibility = View.VISIBLE
                } else {
                    progressLayout.visibility = View.GONE
                }
                isShake = true
                lastTimeStamp = Calendar.getInstance().timeInMillis
                startTimer()
            }
            // A shake counts as finished after 400 ms without events
            if (Calendar.getInstance().timeInMillis - lastTimeStamp > 400) {
                isShake = false
                progressLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Property initialisers above run before this block, so apiAction exists by the time its root
     * URL is set.
     */
    init {
        val rootUrlUtils = RootUrlUtils(activity)
        apiAction.setRootUrl(rootUrlUtils.getRootUrl())
        // Inflates the shake progress layout into the content root only when the activity's own
        // layout lacks it, so the lookups below find the views either way; the casts throw if a
        // view is still missing.
        val v = activity.findViewById<View>(R.id.progress_layout)
        if (v == null) {
            val root = activity.findViewById<View>(android.R.id.content) as ViewGroup
            root.addView(LayoutInflater.from(activity).inflate(R.layout.shake_progress_layout, null))
        }
        profileNameTextView = activity.findViewById<View>(R.id.profile_name_textview) as TextView
        progressLayout = activity.findViewById<View>(R.id.progress_layout)
        shakeProgressWheel = activity.findViewById<View>(R.id.shake_progress_build) as ProgressWheelWithAlarm
        // Any app-state report from the wheel raises a shake alarm that is not a mandown.
        shakeProgressWheel.setOnAppStateListener {
            stateChanged(false, Storage.TriggerType.Shake)

        }

        // Views are bound before tracking starts, because the receiver writes to them.
        if (Session.PROFILE_SHAKE_TO_ACTIVATE) {
            startAccelerometerTracking(false)
        } else {
            stopAccelerometerTracking()
        }
    }

    /**
     * Moves the wheel one step per period of PROFILE_SHAKE_LENGTH * 1000 / 360 ms. For example, a
     * length of 9 gives a 25 ms period, so 360 steps take 9000 ms.
     */
    protected fun startTimer() {
        val step = Session.PROFILE_SHAKE_LENGTH * 1000 / 360

        val timer = Timer()

        timer.schedule(object : TimerTask() {
            // Runs on the timer thread. The step for the current tick is added before isShake is
            // checked, so the wheel gains one last step before the rollback starts.
            override fun run() {
                shakeProgressWheel.incrementProgress()
                if (!isShake) {
                    revertProgress()
                    timer.cancel()
                }
                // Ends the shake when no broadcast has come for over 400 ms; the next tick then
                // starts the rollback and cancels this timer.
                if (Calendar.getInstance().timeInMillis - lastTimeStamp > 400) {
                    isShake = false
                }
            }
        }, step.toLong(), step.toLong())
    }

    /**
     * Timer callbacks run off the UI thread, so the view change is posted to it.
     */
    protected fun hideProgresBar() {
        activity.runOnUiThread(Runnable { progressLayout.visibility = View.GONE })
    }

    // Rolls the progress back, speeding up every 10 steps
    protected fun revertProgress() {
        // The first tick comes after 400 ms, then one every 10 ms. The counter falls from 10 to 0
        // and acceleration rises on the tick after that, so the first 11 ticks decrement by 0, the
        // next 11 by 1, and so on.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                val isProgressCompleted = shakeProgressWheel.decrementProgress(acceleration)
                // Once the wheel is empty, the layout is hidden and the rollback state is reset
                // for the next shake.
                if (isProgressCompleted) {
                    hideProgresBar()
                    timer.cancel()
                    acceleration = 0
                    stepsToIncress = 10
                }
                // A new shake stops the rollback; the receiver has already started a fresh fill
                // timer.
                if (isShake) {
                    acceleration = 0
                    stepsToIncress = 10
                    timer.cancel()
                }
                if (stepsToIncress > 0) {
                    stepsToIncress--
                } else {
                    acceleration++
                    stepsToIncress = 10
                }
            }
        }, 400, 10)
    }

    /**
     * Creates the sensor listener once and reuses it on later calls.
     */
    override fun startAccelerometerTracking(tracking: Boolean) {
        if (sensorListener == null) {
            sensorListener = BackgroundSensorEventListener(activity.applicationContext)
        }

        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val accelerometer: Sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        val listener = sensorListener
        if (listener != null) {
            sensorManager.registerListener(listener, accelerometer,
                    SensorManager.SENSOR_DELAY_UI)
        }

        // With RECEIVER_NOT_EXPORTED, only this app's broadcasts with this action reach the
        // receiver; the flag set below lets stopAccelerometerTracking undo the registration.
        activity.registerReceiver(mShakeEventReceiver,
                IntentFilter("com.mm.dalbedor.SHAKE_EVENT"), Context.RECEIVER_NOT_EXPORTED)
        isShakeEventReceiver = true
    }

    /**
     * Does nothing unless tracking was started. Each unregister is tried on its own, so a failure
     * in one still lets the other run, and clearing the flag makes repeated calls no-ops.
     */
    override fun stopAccelerometerTracking() {
        if (isShakeEventReceiver) {
            try {
                activity.unregisterReceiver(mShakeEventReceiver)
            } catch (e: IllegalArgumentException) {
                L.e(e.message)
            }

            try {
                val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                sensorManager.unregisterListener(sensorListener)
            } catch (e: IllegalArgumentException) {
                L.e(e.message)
            }

            isShakeEventReceiver = false
        }
    }

    /**
     * Starts or stops the heartbeat to match the profile's pulse setting.
     */
    override fun initPulse() {
        if (Session.PROFILE_PULSE) {
            startPulse()
        } else {
            stopPulse()
        }
    }

    private fun startPulse() {
        // Asks for a heartbeat update with false only when none is running; stopPulse always
        // passes true.
        if (!locationService.isHeartbeatRunning()) {
            locationService.updateHeartbeat(false)
        }
    }

    override fun stopPulse() {
        locationService.updateHeartbeat(true)
    }

    /**
     * Stores the alert fragment for onUserAnswer, then shows the dialog with this object as its
     * listener.
     */
    override fun showNewAreYouSafeDialog(modeCloseAlert: Int, baseAlertFragment: BaseAlertFragment?) {
        this.baseAlertFragment = baseAlertFragment
        showNewAreYouSafeDialog(modeCloseAlert, this)
    }

    protected fun showNewAreYouSafeDialog(mode: Int, listener: NewAreYouSafeNowDialog.OnUserAnswerListener) {
        // Mode 3 while a meeting is running shows an error instead of the dialog.
        if (mode == 3 && Session.isMeetingRunning) {
            ShowErrorFragment.newInstance(activity.getString(R.string.logout_meeting)).show(activity.supportFragmentManager, "")
            return
        }
        val dialog = NewAreYouSafeNowDialog.newInstance(mode)
        dialog.onUserAnswerListener = listener
        dialog.show(activity.supportFragmentManager, "NewAreYouSafeNowDialog")
    }

    /**
     * These hooks do nothing in this implementation.
     */
    override fun showProgressDialog() {}

    override fun hideProgressDialog() {}

    override fun updateGlobalAppSettings() {}

    override fun showNewPinCodeFragment(mode: Int, listener: NewPinCodeFragment.OnPinEnterListener) {
        // The stored PIN is passed to the fragment; the second argument is true only for mode 4.
        val pin: String = Storage.getInstance(activity.applicationContext).getPin()
        val fragment = NewPinCodeFragment.newInstance(mode, mode == 4, pin)
        fragment.onPinEnterListener = listener
        // Added over the content view and put on the back stack, so the back key removes it.
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.pin_animation, R.anim.abc_fade_out)
                .add(android.R.id.content, fragment, "PIN_FRAGMENT_TAG")
                .addToBackStack("PIN_FRAGMENT_TAG")
                .commit()

    }

    /**
     * Raises the alarm. Every call clears the shake, stops the pulse and tracking, and sends an
     * SOS when inReach is enabled. The server event and the profile response happen only on the
     * move from TRACK to ALARM, so a call made while already in ALARM sends nothing to the server.
     */
    fun stateChanged(mandown: Boolean, triggerType: Storage.TriggerType) {
        Session.MANDOWN_FLAG = mandown
        isShake = false
        stopPulse()
        stopAccelerometerTracking()
        if (Session.getInstance().inReachEnabled) {
            InReachManagerPG.sendSos()
        }

        if (Session.appState === Storage.AppState.TRACK) {
            Session.appState = Storage.AppState.ALARM

            // A mandown call reports the Mandown trigger whatever triggerType was passed; for
            // example, stateChanged(true, Shake) sends Mandown.
            Utils.sendEvent(apiAction, Storage.AppState.ALARM, (if (mandown) Storage.TriggerType.Mandown else triggerType).value)

            // The deterrent profile starts the deterrent, personal and stealth share one routine,
            // and any other profile gets no response.
            if (Session.PROFILE_CURRENT == "deterrent") {
                Utils.startDeterrent(activity, null, mandown)
            }
            if (Session.PROFILE_CURRENT == "personal") {
                Utils.startPersonalStealth(activity, null, mandown)
            }

            if (Session.PROFILE_CURRENT == "stealth") {
                Utils.startPersonalStealth(activity, null, mandown)
            }
        }
    }

    /**
     * Opens the PIN fragment only for a safe answer when an alert fragment is stored; that
     * fragment must implement OnPinEnterListener or the cast throws.
     */
    override fun onUserAnswer(safe: Boolean, mode: Int) {
        if (safe && baseAlertFragment != null) {
            showNewPinCodeFragment(mode, baseAlertFragment as NewPinCodeFragment.OnPinEnterListener)
        }
    }

}

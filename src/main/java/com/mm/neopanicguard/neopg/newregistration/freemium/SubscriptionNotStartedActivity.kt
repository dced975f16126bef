/*
 * Shows how long remains until a subscription starts, from an epoch-millisecond activation time
 * passed in the intent extras. onCreate works out the seconds left and picks days, hours or
 * minutes for the counter and unit labels. It also writes the formatted start date and lets the
 * close image finish the activity. If the time has already passed, or no extras were sent, the
 * activity finishes before any label is filled.
 */
package com.mm.neopanicguard.neopg.newregistration.freemium

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil

class SubscriptionNotStartedActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        val ACTIVATION_DATE = "activation-date"
        @JvmStatic
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy 'at' hh:mm")
    }

    private var activityInterface: ActivityInterface? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)

        setContentView(R.layout.activity_subscription_not_started)

        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)

        supportActionBar?.hide()

        // Bundle.getLong yields 0 for a missing key, so an absent extra becomes Date(0), which the
        // negative check below rejects.
        val activationDate: Date? = intent.extras?.getLong(ACTIVATION_DATE)?.let {
            Date(it)
        }

        // Integer division floors to whole seconds. If extras are null, the 0L fallback makes the
        // result negative.
        val secondsBeforeActivation = ((activationDate?.time ?: 0L) - Date().time) / 1000

        // Exactly 0 seconds is not negative, so it falls through to the minutes branch and shows 1
        // minute.
        if (secondsBeforeActivation < 0) {
            finish()
            return
        } else if (secondsBeforeActivation > 24 * 60 * 60) {
            //still days
            val days = ceil(secondsBeforeActivation / (24 * 60 * 60.0)).toInt()
            // The count is rounded up. For example, 90,000 seconds gives 90000/86400 ≈ 1.04, which
            // becomes 2 "days". Exactly 86,400 seconds is not above the limit and shows 24 hours
            // instead.
            findViewById<TextView>(R.id.unitLabel).text = if(days > 1) "days" else "day"
            findViewById<TextView>(R.id.counterLabel).text = days.toString()
        } else if (secondsBeforeActivation > 60 * 60) {
            //still hours
            val hours = ceil(secondsBeforeActivation / (60 * 60.0)).toInt()
            findViewById<TextView>(R.id.unitLabel).text = if(hours > 1) "hours" else "hour"
            findViewById<TextView>(R.id.counterLabel).text = hours.toString()
        } else {
            //still minutes
            val minutes = secondsBeforeActivation / 60
            findViewById<TextView>(R.id.unitLabel).text = "minutes"
            // Minutes are floored, so 30 seconds gives 0. Any value of 1 or below is shown as 1.
            findViewById<TextView>(R.id.counterLabel).text = if(minutes > 1) minutes.toInt().toString() else 1.toString() //display at least 1 minute
        }

        // Only reached with a non-null activationDate, because the null case already returned
        // through finish().
        findViewById<TextView>(R.id.startDateLabel).text = dateFormatter.format(activationDate)

        findViewById<ImageView>(R.id.imageClose).setOnClickListener {
            finish()
        }
    }

}

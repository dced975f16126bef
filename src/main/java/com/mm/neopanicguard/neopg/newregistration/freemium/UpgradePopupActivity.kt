/*
 * Shows an upgrade offer for the current plan, choosing one of two layouts based on
 * Utils.isHollie. When RegistrationManager_ has a current order, its plan name and a period/user
 * summary are filled in. Upgrade opens NewRegistrationActivity at the payment-plans fragment. Skip
 * and close just finish, and "do not show again" saves the opt-out in SubscriptionRepository
 * first. Every view except btnUpgrade is looked up with a safe call, so a layout may leave those
 * out, but both layouts must contain btnUpgrade.
 */
package com.mm.neopanicguard.neopg.newregistration.freemium

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.newregistration.NewRegistrationActivity
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.OrdersHistoryJsonResponse
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse
import com.mm.neopanicguard.neopg.util.Utils

class UpgradePopupActivity : AppCompatActivity() {

    private var activityInterface: ActivityInterface? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)

        if (Utils.isHollie(this)) {
            setContentView(R.layout.activity_upgrade_popup_hollie)
        } else {
            setContentView(R.layout.activity_upgrade_popup)
        }

        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)

        supportActionBar?.hide()

        val order: OrdersHistoryJsonResponse.Order? =
            RegistrationManager_.getInstance_(this).currentOrder
        if (order != null) {
            // period and countUsers are strings parsed with toInt(), which throws
            // NumberFormatException if they are not numeric.
            val period = RegistrationSettingsResponse.periodFromIntForUI(order.productAttributes.period.toInt())
            findViewById<TextView>(R.id.textViewCurrentPlanTitle)?.text = order.paymentPlanName
            // A countUsers of "3" gives "<period> - 3 family members". Values of 0 or 1 give
            // "Single User". capitalize() upper-cases only the first character.
            findViewById<TextView>(R.id.textViewCurrentPlan)?.text =
                (period + " - " + (if (order.productAttributes.countUsers.toInt() > 1) (order.productAttributes.countUsers + " family members") else "Single User")).capitalize()
        }

        findViewById<AppCompatButton>(R.id.btnUpgrade).setOnClickListener {
            val intent = Intent(this, NewRegistrationActivity::class.java)
            // The fragment is passed as the enum's ordinal, so NewRegistrationActivity must read
            // this extra as an Int.
            intent.putExtra(
                NewRegistrationActivity.FRAGMENT,
                NewRegistrationActivity.FRAGMENT_TYPE.PAYMENT_PLANS.ordinal
            )
            startActivity(intent)
            // Finishing here removes the popup, so Back from the payment plans does not return to
            // it.
            finish()
        }

        findViewById<AppCompatButton>(R.id.btnSkip)?.setOnClickListener { finish() }

        findViewById<AppCompatButton>(R.id.btnDoNotShowAgain)?.setOnClickListener {
            // The flag is persisted before closing, so later checks of doNotShowAgain see true.
            SubscriptionRepository.doNotShowAgain = true;
            finish()
        }

        findViewById<ImageView>(R.id.imageClose)?.setOnClickListener {
            finish()
        }

        // SRC_IN keeps the tick's shape (alpha) and replaces its colour with menu_text_color.
        findViewById<ImageView>(R.id.imageViewTick)
            ?.drawable
            ?.setColorFilter(
                resources.getColor(R.color.menu_text_color),
                PorterDuff.Mode.SRC_IN
            )
    }
}

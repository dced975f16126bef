/*
 * Shows the user's current plan and order history and lets them upgrade or cancel. On each resume,
 * a progress dialog appears and reloadData asks RegistrationManager for the order history. Its
 * success callback builds an HTML plan description from the current order and the session's
 * delayed-until value, then rebuilds the history list. Cancelling passes through a confirmation
 * dialog. cancelSubscription then calls the cancel endpoint off the main thread; a returned
 * delayedUntil is stored in Session, announced and reloaded, and otherwise the user is logged out.
 * showProgress is shared by both paths and keeps the dialog it opens in progressDialog.
 */
package com.mm.neopanicguard.neopg.newregistration.freemium

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.CancelSubscriptionResponse
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.RegistrationActivity
import com.mm.neopanicguard.neopg.util.Utils
import com.dalbedor.reportingtool.Common
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManageSubscriptionActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Launched blocks start on Dispatchers.Main, so cancelSubscription touches views directly and
     * switches to IO only around the network call.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + SupervisorJob()
    private var activityInterface: ActivityInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_manage_subscription)

        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)

        supportActionBar?.hide()

        // The button stays visible only when coupon_code_used_at is an empty string
        if (Session.getInstance().loginResponse.loginData.skipPayment == 1 ||
            Session.getInstance().settingsData.user?.coupon_code_used_at?.isEmpty() != true) {
            findViewById<Button>(R.id.buttonManageSubscription).visibility = View.INVISIBLE
        }

        findViewById<Button>(R.id.buttonManageSubscription).setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            // The extra opens RegistrationActivity in its manage-subscription flow, not a fresh
            // registration.
            intent.putExtra(RegistrationActivity.MANAGE_SUBSCRIPTION_MODE, true)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.textViewCancelPlan).setOnClickListener {
            // Only the positive button starts cancellation; the negative listener does nothing
            // beyond the dialog closing.
            val builder = AlertDialog.Builder(this)
                .setMessage(R.string.are_you_sure_to_cancel_plan)
                .setNegativeButton(R.string.cancel, { dialog, which ->
                })
                .setPositiveButton(R.string.ok, { dialog, which ->
                    cancelSubscription()
                })
            builder.create().show()
        }
    }

    private fun cancelSubscription() {
        showProgress(true)
        launch {
            var result: CancelSubscriptionResponse? = null
            // execute() blocks, so it runs on the IO dispatcher; an exception leaves result null
            // and shows the error dialog back on Main.
            withContext(Dispatchers.IO) {
                try {
                    result = Common.retrofitPGService.cancelSubscription().execute().body()
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Utils.showErrorDialog(this@ManageSubscriptionActivity, e.localizedMessage)
                    }
                }
            }
            // A null result, from an exception or an empty body, skips every branch, and the
            // progress dialog is still hidden below.
            result?.let {
                if (it.success) {
                    // A success carrying delayedUntil means the plan ends later: the value is
                    // saved for formatSubscriptionDelayed, announced and the screen reloaded; a
                    // success without it logs out at once.
                    it.delayedUntil?.let { delayedUntil ->
                        Session.getInstance().setSubscriptionDelayedUntil(delayedUntil)
                        showYourSubscriptionWillEndAlert()
                        reloadData()
                    } ?: run {
                        Utils.logout(false, this@ManageSubscriptionActivity)
                    }
                } else {
                    Utils.showErrorDialog(this@ManageSubscriptionActivity, it.flatError())
                }
            }
            showProgress(false)
        }
    }

    /**
     * Formats the session's delayed-until value as dd/MM/yyyy in UTC, so the shown day does not
     * depend on the device's time zone.
     */
    private fun formatSubscriptionDelayed(): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            sdf.format(Session.getInstance().subscriptionDelayedUntil)
        } catch (e : ParseException) {
            ""
        }
    }

    private fun showYourSubscriptionWillEndAlert() {
        // The date is wrapped in bold tags and the whole string is parsed by Html.fromHtml below.
        val htmlMessage =
            getString(R.string.your_subscription_canceled) + " <b>" + formatSubscriptionDelayed() + "</b><br/>"
        val builder = AlertDialog.Builder(this)
            .setMessage(Html.fromHtml(htmlMessage))
            .setPositiveButton(R.string.ok, { dialog, which ->
                finish()
            })
        builder.create().show()
    }

    var progressDialog: ProgressDialog? = null
    /**
     * True opens a new indeterminate, non-cancellable-by-design loading dialog and stores it;
     * false hides the stored one, doing nothing when it is null.
     */
    fun showProgress(show: Boolean) {
        if (show) {
            progressDialog = ProgressDialog.show(
                this,
                getString(R.string.loading),
                getString(R.string.please_wait),
                true
            )
        } else {
            progressDialog?.hide()
        }
    }

    override fun onResume() {
        super.onResume()
        // Shown before each reload; both reloadData callbacks call showProgress(false).
        showProgress(true)
        reloadData()
    }

    private fun reloadData() {
        // getCurrentOrder and orders are read later from this same instance, after
        // getOrdersHistory has loaded them.
        val rm = RegistrationManager_.getInstance_(this)
        rm.getOrdersHistory(object : RegistrationManager.Callback {
            override fun onSuccess() {
                // View work is posted to the UI thread, since the callback's thread is not fixed
                // here.
                runOnUiThread {
                    runOnUiThread {
                        showProgress(false)
                    }
                    // With no current order the description is left as it was, but the history
                    // list is still rebuilt.
                    val order = rm.getCurrentOrder()
                    order?.let {
                        val text = StringBuilder()
                        // Plan type 0 is a recurring subscription
                        if (it.paymentPlanType == 0) {
                            // The period is converted to Int and turned into a UI label, giving
                            // e.g. "Name (recurring <label>)" in bold.
                            text.append("<b>" + it.paymentPlanName + " (recurring " +
                                    RegistrationSettingsResponse.periodFromIntForUI(it.productAttributes.period.toInt()) + ")" + "</b><br/>")
                        } else {
                            text.append("<b>" + it.paymentPlanName + "</b><br/>")
                            // Non-recurring plans get an expiry line only when
                            // subscriptionActiveUntil is non-empty.
                            if (it.subscriptionActiveUntil.isNotEmpty()) {
                                text.append("Expiring on <b>" + Utils.convertDate(it.subscriptionActiveUntil) + "</b><br/>")
                            }
                        }
                        if (!it.subscriptionActiveFrom.isNullOrEmpty()) {
                            text.append(getString(R.string.plan_activated_on) + " <b>" + Utils.convertDate(it.subscriptionActiveFrom) + "</b><br/>")
                        }
                        // The line appears whenever the session holds a delayed-until value; the
                        // literal <subscriptionEndDate> in the resource string is replaced,
                        // case-sensitively, with the bold formatted date.
                        Session.getInstance().subscriptionDelayedUntil?.let {
                            val delayedUntil = Session.context.getString(R.string.subscription_delayed_until)
                                .replace("<subscriptionEndDate>", "<b>" + formatSubscriptionDelayed() + "</b>", false)
                            text.append(delayedUntil + "<br/>")
                        }
                        findViewById<TextView>(R.id.textViewPlanDescription).text =
                            Html.fromHtml(text.toString())
                        // A plan whose original price is exactly 0.0 hides the cancel link;
                        // nothing here shows it again.
                        if (it.originalPrice == 0.0) {
                            findViewById<TextView>(R.id.textViewCancelPlan).visibility = View.INVISIBLE
                        }
                    }
                    // Clearing first stops repeated reloads, on every resume and after cancelling,
                    // from duplicating rows.
                    findViewById<LinearLayout>(R.id.historyLinearLayout).removeAllViews()
                    rm.orders?.forEach {
                        val textView = TextView(this@ManageSubscriptionActivity)
                        textView.text = Html.fromHtml("<b>" + Utils.convertDate(it.createdAt) + "</b> " + it.paymentPlanName)
                        findViewById<LinearLayout>(R.id.historyLinearLayout).addView(textView)
                        // Layout params are read after addView because the LinearLayout assigns
                        // them then; read before, they would be null and the cast would fail.
                        val params = textView.layoutParams as LinearLayout.LayoutParams
                        val paddingInDp = 20f
                        // 20dp becomes pixels at the current density, e.g. 60 px at density 3.0.
                        val paddingInPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingInDp, resources.displayMetrics).toInt()
                        params.bottomMargin = paddingInPixel
                        textView.layoutParams = params
                    }
                }
            }

            // The error text is discarded; only the progress dialog is hidden, leaving the screen
            // as it was.
            override fun onError(error: String) {
                runOnUiThread {
                    showProgress(false)
                }
            }
        })
    }
}

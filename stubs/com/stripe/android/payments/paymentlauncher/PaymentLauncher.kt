// Stand-in for Stripe Android (billing; the real SDK needs Stripe's servers and newer AndroidX):
// confirming a payment never succeeds here; the callback hears PaymentResult.Failed with "payments
// are not available" on the main thread. No screen is shown, so the host is not needed.
package com.stripe.android.payments.paymentlauncher

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams

interface PaymentLauncher {

    fun confirm(params: ConfirmPaymentIntentParams)

    fun interface PaymentResultCallback {
        fun onPaymentResult(paymentResult: PaymentResult)
    }

    @Suppress("UNUSED_PARAMETER")
    companion object {
        fun create(
            activity: ComponentActivity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: PaymentResultCallback
        ): PaymentLauncher = UnpaidPaymentLauncher(callback)

        fun create(
            fragment: Fragment,
            publishableKey: String,
            stripeAccountId: String?,
            callback: PaymentResultCallback
        ): PaymentLauncher = UnpaidPaymentLauncher(callback)
    }
}

private class UnpaidPaymentLauncher(private val callback: PaymentLauncher.PaymentResultCallback) : PaymentLauncher {
    override fun confirm(params: ConfirmPaymentIntentParams) {
        Handler(Looper.getMainLooper()).post {
            callback.onPaymentResult(PaymentResult.Failed(Exception("payments are not available")))
        }
    }
}

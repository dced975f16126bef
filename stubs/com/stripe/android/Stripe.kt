// Stand-in for Stripe Android (billing; the real SDK needs Stripe's servers and newer AndroidX):
// this app answers unpaid, so no card token or payment method is ever created. Each call reports
// "payments are not available" later on the main thread, as a failed network call would.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.CardParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.Token

@Suppress("UNUSED_PARAMETER")
class Stripe(context: Context, publishableKey: String, stripeAccountId: String?, enableLogging: Boolean) {

    fun createCardToken(cardParams: CardParams, callback: ApiResultCallback<Token>) {
        fail(callback)
    }

    fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        callback: ApiResultCallback<PaymentMethod>
    ) {
        fail(callback)
    }

    private fun fail(callback: ApiResultCallback<*>) {
        Handler(Looper.getMainLooper()).post {
            callback.onError(Exception("payments are not available"))
        }
    }
}

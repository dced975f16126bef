// Stand-in for Stripe Android (billing, answers unpaid): which payment intent to confirm.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(val clientSecret: String) {

    companion object {
        @JvmStatic
        fun create(clientSecret: String): ConfirmPaymentIntentParams = ConfirmPaymentIntentParams(clientSecret)
    }
}

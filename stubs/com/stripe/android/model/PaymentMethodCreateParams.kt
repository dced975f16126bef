// Stand-in for Stripe Android (billing, answers unpaid): what a payment method would be made from.
package com.stripe.android.model

import org.json.JSONObject

class PaymentMethodCreateParams private constructor(val googlePayPaymentData: JSONObject) {

    companion object {
        /** Keeps the Google Pay PaymentData JSON as given. */
        @JvmStatic
        fun createFromGooglePay(googlePayPaymentData: JSONObject): PaymentMethodCreateParams =
            PaymentMethodCreateParams(googlePayPaymentData)
    }
}

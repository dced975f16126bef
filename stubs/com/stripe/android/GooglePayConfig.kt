// Stand-in for Stripe Android (billing; the real SDK needs Stripe's servers): the Google Pay
// tokenization specification naming Stripe as gateway with the configured publishable key.
package com.stripe.android

import android.content.Context
import org.json.JSONObject

class GooglePayConfig(context: Context) {

    private val publishableKey = PaymentConfiguration.getInstance(context).publishableKey

    val tokenizationSpecification: JSONObject
        get() = JSONObject()
            .put("type", "PAYMENT_GATEWAY")
            .put(
                "parameters", JSONObject()
                    .put("gateway", "stripe")
                    .put("stripe:publishableKey", publishableKey)
            )
}

// Stand-in for Stripe Android (billing; the real SDK needs Stripe's servers and newer AndroidX): it
// only keeps the publishable key, in memory and in the app's preferences.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        private const val PREFS = "stripe_payment_configuration"
        private const val KEY = "publishable_key"

        @Volatile
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, publishableKey).apply()
        }

        /** The stored configuration; throws IllegalStateException if init was never called. */
        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration {
            instance?.let { return it }
            val key = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
                ?: throw IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().")
            return PaymentConfiguration(key).also { instance = it }
        }
    }
}

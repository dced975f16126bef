// Stand-in for Stripe Android (billing, answers unpaid): a payment method. None is ever created
// here; callers only name the type.
package com.stripe.android.model

class PaymentMethod internal constructor()

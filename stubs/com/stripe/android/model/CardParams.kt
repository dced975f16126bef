// Stand-in for Stripe Android (billing, answers unpaid): the card details a token would be made
// from; the stand-in never makes one.
package com.stripe.android.model

class CardParams(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String? = null
)

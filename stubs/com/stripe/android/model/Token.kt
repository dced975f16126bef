// Stand-in for Stripe Android (billing, answers unpaid): a card token. None is ever created here.
package com.stripe.android.model

class Token internal constructor(val id: String)

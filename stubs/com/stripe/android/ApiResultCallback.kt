// Stand-in for Stripe Android (billing, answers unpaid): the result of a Stripe call.
package com.stripe.android

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
